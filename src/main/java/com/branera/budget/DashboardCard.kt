/*
 * Renders a full-width balance card as lazy-list item content, with one headline balance per entry
 * in the currency list. Each balance is summed during composition from the shared mutable
 * transaction data: the opening balances of that currency's accounts, plus its income, minus its
 * expense.
 */
package com.branera.budget

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.branera.budget.transactions.TransactionData
import com.branera.budget.transactions.formatMoney

/**
 * The instance itself is the item's composable content. The scope argument is not read, and
 * reading data.value inside invoke makes the card recompose when that state changes.
 */
class DashboardCard(
    private val currencies: List<String>,
    private val hideAmounts: Boolean,
    private val data: MutableState<TransactionData>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(18.dp)) {
                Text("Balance", style = MaterialTheme.typography.titleMedium)
                // With no currencies, a fixed zero balance in SEK is shown, masked when amounts
                // are hidden, so the card is never left empty.
                if (currencies.isEmpty()) {
                    Text(if (hideAmounts) "•••• SEK" else "0.00 SEK", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
                } else {
                    currencies.forEach { currency ->
                        val opening = data.value.accounts.filter { it.currency == currency }.sumOf { it.openingBalanceMinor }
                        // Transactions of any type other than income or expense count toward
                        // neither sum.
                        val income = data.value.transactions.filter { it.currency == currency && it.transactionType == "income" }.sumOf { it.amountMinor }
                        val expense = data.value.transactions.filter { it.currency == currency && it.transactionType == "expense" }.sumOf { it.amountMinor }
                        Text(
                            if (hideAmounts) "•••• $currency" else formatMoney(opening + income - expense, currency),
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.headlineMedium
                        )
                    }
                }
            }
        }
    }
}
