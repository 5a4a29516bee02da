/*
 * Emits a single "SAVE" Text, usable only where a RowScope receiver exists.
 */
package com.branera.budget.transactions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SaveLabel() {
    Text("SAVE")
}
