package com.branera.budget.transactions

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.handleMutationFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads the transactions into data, showing the loading row meanwhile; a failure only sets the
 * error text, which offers Retry.
 */
internal fun refresh(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    repo: TransactionsRepository,
    data: MutableState<TransactionData>,
) {
    scope.launch {
        busy.value = true
        error.value = null
        runCatching { repo.load() }
            .onSuccess { data.value = it }
            .onFailure { error.value = it.message ?: "Could not load transactions" }
        busy.value = false
    }
}

/**
 * A plan-limit failure opens the plan dialog; any other failure becomes the error text.
 */
internal fun handleFailure(planLimit: MutableState<PlanLimitNotice?>, error: MutableState<String?>, failure: Throwable, fallback: String) =
    handleMutationFailure(planLimit, error, failure, fallback)

@Composable
internal fun RowScope.SummaryCard(title: String, byCurrency: Map<String, Long>, hideAmounts: Boolean) {
    Card(Modifier.weight(1f)) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.labelMedium)
            byCurrency.forEach { (currency, minor) ->
                Text(if (hideAmounts) "•••• $currency" else formatMoney(minor, currency), fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * One transaction: merchant (else category, else "Payment"), date, signed amount, edit and delete.
 */
@Composable
internal fun TransactionCard(
    transaction: BudgetTransaction,
    data: TransactionData,
    hideAmounts: Boolean,
    editAction: () -> Unit,
    deleteAction: () -> Unit,
) {
    val category = data.categories.find { it.id == transaction.categoryId }?.name
    val sign = if (transaction.transactionType == "income") "+" else "-"
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 14.dp, top = 14.dp, end = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(transaction.merchant ?: category ?: "Payment", fontWeight = FontWeight.SemiBold)
                Text(transaction.transactionDate, style = MaterialTheme.typography.labelMedium)
            }
            Text(
                if (hideAmounts) "•••• ${transaction.currency}" else sign + formatMoney(transaction.amountMinor, transaction.currency),
                fontWeight = FontWeight.Bold,
            )
        }
        Row {
            TextButton(onClick = editAction) { Text("Edit") }
            TextButton(onClick = deleteAction) { Text("Delete") }
        }
    }
}

@Composable
internal fun LoadingRow() {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
internal fun EmptyTransactionsMessage() {
    Text("No transactions yet")
}

@Composable
internal fun TransactionsFooter() {
    // TransactionsRepository.load returns at most the newest 250 rows.
    Text("Showing up to the newest 250 transactions", style = MaterialTheme.typography.labelSmall)
}
