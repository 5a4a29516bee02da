/*
 * Draws the dashboard header as a lazy-list item: a title column, a button that toggles hidden
 * amounts and a refresh button. The busy, error and data states belong to the caller. This item
 * only passes them, with the scope and repository, to refreshDashboard when refresh is tapped.
 */
package com.branera.budget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.branera.budget.transactions.TransactionData
import com.branera.budget.transactions.TransactionsRepository

import kotlinx.coroutines.CoroutineScope

/**
 * hideAmounts is fixed when the item is built, so the icon changes only when the caller rebuilds
 * the item with the new value.
 */
internal class DashboardHeaderItem(
    private val onToggleHideAmounts: () -> Unit,
    private val scope: CoroutineScope,
    private val repository: TransactionsRepository,
    private val hideAmounts: Boolean,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val data: MutableState<TransactionData>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Budget",
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.displaySmall,
                )
                Text("Your money at a glance")
            }
            IconButton(onClick = onToggleHideAmounts) {
                HideAmountsIcon(hideAmounts)
            }
            // The refresh callback is remembered per scope and repository.
            IconButton(
                onClick = remember(scope, repository) {
                    { refreshDashboard(scope, busy, error, repository, data) }
                },
            ) {
                // The remembered lambda keeps the busy, error and data objects from its first
                // composition until scope or repository changes.
                RefreshIcon()
            }
        }
    }
}
