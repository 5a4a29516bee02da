/*
 * Renders one account row of a lazy list as a full-width card. It sums that account's income and
 * expense amounts from the shared transaction data, then hands the totals to AccountCardContent.
 * The totals are recomputed by scanning every transaction each time the row recomposes, and
 * reading data.value here makes the row recompose when the data is replaced.
 */
package com.branera.budget

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.branera.budget.transactions.BudgetAccount
import com.branera.budget.transactions.TransactionData

internal class AccountItemsContent(
    private val items: List<BudgetAccount>,
    private val data: MutableState<TransactionData>,
    private val hideAmounts: Boolean,
    private val editAccount: MutableState<BudgetAccount?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val account = items[i]
        val transactions = data.value.transactions
        // Only transactions whose type is exactly "income" or "expense" count, so any other type
        // lands in neither total. Example: incomes of 1500 and 250 minor units give 1750.
        val totalIncomeMinor = transactions
            .filter { it.accountId == account.id && it.transactionType == "income" }
            .sumOf { it.amountMinor }
        val totalExpenseMinor = transactions
            .filter { it.accountId == account.id && it.transactionType == "expense" }
            .sumOf { it.amountMinor }

        Card(
            modifier = Modifier.fillMaxWidth(),
        ) {
            AccountCardContent(
                account = account,
                hideAmounts = hideAmounts,
                totalIncomeMinor = totalIncomeMinor,
                totalExpenseMinor = totalExpenseMinor,
                editAccount = editAccount,
            )
        }
    }
}
