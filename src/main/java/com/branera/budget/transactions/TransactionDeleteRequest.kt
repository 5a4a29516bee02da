/*
 * Invoking it stores the captured transaction in the shared delete-candidate state; it deletes
 * nothing itself.
 */
package com.branera.budget.transactions

import androidx.compose.runtime.MutableState

internal class TransactionDeleteRequest(
    private val transaction: BudgetTransaction,
    private val deleteCandidate: MutableState<BudgetTransaction?>,
) : () -> Unit {
    override fun invoke() {
        deleteCandidate.value = transaction
    }
}
