/*
 * Draws a fixed back-arrow label as one Text; callable only inside RowScope content.
 */
package com.branera.budget.transactions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BackLabel() {
    Text("← BACK")
}
