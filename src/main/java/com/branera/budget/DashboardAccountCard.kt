/*
 * Shows one account as a clickable card with its balance, plus inflow and outflow totals worked
 * out from the shared transaction state. The class is itself a composable function of an item
 * scope and an index, so a lazy list can call it for each position. The index picks the account
 * from items. Each composition reads dataState again, so the totals follow the latest transaction
 * data. When hideAmounts is set, every amount is replaced by a text placeholder.
 */
package com.branera.budget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.branera.budget.transactions.BudgetAccount
import com.branera.budget.transactions.TransactionData

class DashboardAccountCard(
    private val items: List<BudgetAccount>,
    private val onOpenAccounts: () -> Unit,
    private val dataState: MutableState<TransactionData>,
    private val hideAmounts: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int){
        // The index is expected to lie within items; nothing here checks the range.
        val account = items[index]
        val transactions = dataState.value.transactions
        // Totals are in minor units. They count only this account's transactions whose type is
        // exactly "income" or "expense", so other types and other letter cases are skipped. An
        // account with no matches sums to 0.
        val income = transactions.filter { it.accountId == account.id && it.transactionType == "income" }.sumOf { it.amountMinor }
        val expense = transactions.filter { it.accountId == account.id && it.transactionType == "expense" }.sumOf { it.amountMinor }
        Card(
        onClick = onOpenAccounts,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(account.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    if (hideAmounts) {
                        "Hidden"
                    } else {
                        // A current balance of exactly zero falls back to balanceMinor. For
                        // example, current 0 with balance 5000 shows money(5000), even when the
                        // account truly holds nothing now.
                        money(
                            if (account.currentBalanceMinor != 0L) account.currentBalanceMinor else account.balanceMinor,
                        )
                    },
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // The currency code appears only for accounts that are not USD. The comparison
                // ignores case, so "usd" also hides the code.
                if (!account.currency.equals("USD", ignoreCase = true)) {
                    Text(account.currency, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                }
                // Both flow lines go through money with signed set, and they keep their labels
                // even when the amounts are hidden.
                Text(
                    if (hideAmounts) "Inflow  Hidden" else "Inflow  ${money(income, signed = true)}",
                    style = MaterialTheme.typography.bodyMedium,
                                       color = Color(0xFF31C77E),
                )
                Text(
                    if (hideAmounts) "Outflow  Hidden" else "Outflow  ${money(expense, signed = true)}",
                    style = MaterialTheme.typography.bodyMedium,
                  color = Color(0xFFFF6B6B),
                )
            }
        }
    }

    }
}
