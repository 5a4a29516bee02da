/*
 * Deletes a transaction, then on success cancels its reminder, clears the pending delete candidate
 * and reloads the list into Compose state; failures go to the error or plan-limit state.
 */
package com.branera.budget.transactions

import android.content.Context
import androidx.compose.runtime.MutableState
import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.reminders.ReminderScheduler

internal suspend fun deleteTransactionAndRefresh(
    repo: TransactionsRepository,
    transaction: BudgetTransaction,
    context: Context,
    deleteCandidate: MutableState<BudgetTransaction?>,
    data: MutableState<TransactionData>,
    error: MutableState<String?>,
    planLimit: MutableState<PlanLimitNotice?>,
) {
    runCatching { repo.delete(transaction.id) }
        .onSuccess {
            // Runs only after a successful delete, so a failed delete keeps its reminder and
            // candidate.
            ReminderScheduler.cancel(context, transaction.id)
            deleteCandidate.value = null
            // A failed reload does not undo the deletion; the fixed text is used when the
            // exception has no message.
            runCatching { repo.load() }
                .onSuccess { data.value = it }
                .onFailure { error.value = it.message ?: "Deleted, but refresh failed" }
        }
        .onFailure { handleFailure(planLimit, error, it, "Could not delete transaction") }
}
