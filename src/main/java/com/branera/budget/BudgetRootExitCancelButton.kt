/*
 * Cancel action for the exit prompt; it only clears showExitConfirm, letting the caller hide its
 * dialog without leaving.
 */
package com.branera.budget

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun BudgetRootExitCancelButton(showExitConfirm: MutableState<Boolean>) {
    TextButton(onClick = { showExitConfirm.value = false }) {
        Text("Cancel")
    }
}
