/*
 * Emits a single "CANCEL" Text; the RowScope receiver limits callers to row content.
 */
package com.branera.budget.transactions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EditorCancelLabel() {
    Text("CANCEL")
}
