/*
 * Renders the transactions screen body as one scrolling list. A header item with totals and the
 * filter comes first, then a loading row, an empty message or one card per visible transaction,
 * then a footer. The mutable state holders are shared with the header and with the card actions,
 * so edits made there update this list on the next recomposition. The list is a composable
 * function that receives the scaffold padding.
 */
package com.branera.budget.transactions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

internal class TransactionsScreenContent(
    private val onBack: () -> Unit,
    private val incomeByCurrency: Map<String, Long>,
    private val hideAmounts: Boolean,
    private val expenseByCurrency: Map<String, Long>,
    private val netByCurrency: Map<String, Long>,
    private val scope: CoroutineScope,
    private val repo: TransactionsRepository,
    private val visible: List<BudgetTransaction>,
    private val filter: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val data: MutableState<TransactionData>,
    private val editor: MutableState<TransactionDraft?>,
    private val deleteCandidate: MutableState<BudgetTransaction?>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                // The header receives the scope, repository and the busy, error and data states,
                // so actions started from it can change what the rest of this list shows.
                TransactionsItemContent(onBack, incomeByCurrency, hideAmounts, expenseByCurrency, netByCurrency, filter, error, scope, repo, busy, data)
            }
            // Busy takes precedence, so cards are hidden during loading even when `visible` is not
            // empty.
            if (busy.value) item { LoadingRow() }
            else if (visible.isEmpty()) item { EmptyTransactionsMessage() }
            else items(visible.size, key = { index -> visible[index].id }) { index ->
                val transaction = visible[index]
                TransactionCard(
                    transaction = transaction,
                    data = data.value,
                    hideAmounts = hideAmounts,
                    editAction = remember(transaction) { TransactionEditOpener(transaction, editor) },
                    deleteAction = remember(transaction) { TransactionDeleteRequest(transaction, deleteCandidate) },
                )
            }
            // The footer is added in every state, after the loading row, the empty message or the
            // cards.
            item { TransactionsFooter() }
        }
    }
}
