/*
 * Draws the header of the transactions list: an optional back button, the title, cards for income,
 * spent and net per currency, and three filter chips. The chips share one string state, so each
 * click replaces the filter; one chip is selected when it holds "all", "expense" or "income", and
 * any other value selects none. When the error state holds a message, the header shows it with a
 * retry button that hands the scope, busy, error, repository and data states to refresh.
 */
package com.branera.budget.transactions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.TransactionsItemContent(
    onBack: (() -> Unit)?,
    incomeByCurrency: Map<String, Long>,
    hideAmounts: Boolean,
    expenseByCurrency: Map<String, Long>,
    netByCurrency: Map<String, Long>,
    filter: MutableState<String>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    repo: TransactionsRepository,
    busy: MutableState<Boolean>,
    data: MutableState<TransactionData>,
) {
    // With no onBack callback, no back button is drawn.
    if (onBack != null) TextButton(onClick = onBack) { Text("Back") }
    Text("Transactions", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
    Text("Income and expenses")
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Each card gets hideAmounts along with its own per-currency map.
        SummaryCard("Income", incomeByCurrency, hideAmounts)
        SummaryCard("Spent", expenseByCurrency, hideAmounts)
        SummaryCard("Net", netByCurrency, hideAmounts)
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        FilterChip(selected = filter.value == "all", onClick = { filter.value = "all" }, label = { Text("All") })
        FilterChip(selected = filter.value == "expense", onClick = { filter.value = "expense" }, label = { Text("Spent") })
        FilterChip(selected = filter.value == "income", onClick = { filter.value = "income" }, label = { Text("Income") })
    }
    // This block appears only while error holds non-null text.
    error.value?.let {
        Spacer(Modifier.height(10.dp))
        Text(it, color = MaterialTheme.colorScheme.error)
        // Retry hands refresh the same scope and states this item received.
        TextButton(onClick = { refresh(scope, busy, error, repo, data) }) { Text("Retry") }
    }
}
