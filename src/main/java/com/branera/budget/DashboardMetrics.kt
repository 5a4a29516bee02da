/*
 * Shows one currency's income, spending and net for a month as three equally weighted metrics in a
 * row. The totals are recomputed from the given transaction list on each composition, and
 * transactions in other currencies or of other types are skipped.
 */
package com.branera.budget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.branera.budget.insights.InsightMetric
import com.branera.budget.transactions.BudgetTransaction
import com.branera.budget.transactions.formatMoney

class DashboardMetrics(
    private val monthTransactions: List<BudgetTransaction>,
    private val currency: String,
    private val hideAmounts: Boolean
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Sums are in minor units of the single chosen currency, so currencies are never mixed.
        val monthIncome = monthTransactions.filter { it.currency == currency && it.transactionType == "income" }.sumOf { it.amountMinor }
        val monthExpense = monthTransactions.filter { it.currency == currency && it.transactionType == "expense" }.sumOf { it.amountMinor }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // When amounts are hidden, each value is masked but its label stays visible.
            InsightMetric("Income", if (hideAmounts) "••••" else formatMoney(monthIncome, currency), Modifier.weight(1f))
            InsightMetric("Spent", if (hideAmounts) "••••" else formatMoney(monthExpense, currency), Modifier.weight(1f))
            // Net can go negative: income 3000 minus expense 4500 passes -1500 to formatMoney.
            InsightMetric("Net", if (hideAmounts) "••••" else formatMoney(monthIncome - monthExpense, currency), Modifier.weight(1f))
        }
    }
}
