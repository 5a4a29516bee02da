/*
 * Confirm action for the exit prompt; clicking it calls finish() on the given activity, closing it
 * outright.
 */
package com.branera.budget

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.fragment.app.FragmentActivity

@Composable
internal fun BudgetRootExitConfirmButton(activity: FragmentActivity) {
    TextButton(onClick = { activity.finish() }) {
        Text("Exit Budget")
    }
}
