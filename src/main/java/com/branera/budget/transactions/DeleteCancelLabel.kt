package com.branera.budget.transactions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Callable only where a RowScope receiver is in scope.
 */
@Composable
internal fun RowScope.DeleteCancelLabel() {
    Text("CANCEL")
}
