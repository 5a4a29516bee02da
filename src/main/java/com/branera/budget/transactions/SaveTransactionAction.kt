/*
 * Saves a transaction draft, syncs its reminder, then reloads the screen data, reporting progress
 * and errors through shared Compose state. It is run as a suspend function given a coroutine
 * scope. The busy flag brackets the whole run. Save failures go to `handleFailure`, while a failed
 * refresh only sets the error message.
 */
package com.branera.budget.transactions

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableState

import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.reminders.ReminderScheduler

import kotlinx.coroutines.CoroutineScope

internal class SaveTransactionAction(
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val updated: TransactionDraft,
    private val repo: TransactionsRepository,
    private val data: MutableState<TransactionData>,
    private val context: Context,
    private val editor: MutableState<TransactionDraft?>,
    private val planLimit: MutableState<PlanLimitNotice?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The error from any earlier attempt is cleared before the save begins.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        error.value = null
        runCatching {
            val accounts = data.value.accounts
            // A draft with a null id is new and is created; otherwise it is updated. The returned
            // value is used as the transaction id for the reminder.
            if (updated.id == null) repo.create(updated, accounts)
            else repo.update(updated, accounts)
        }.onSuccess { saved ->
            val label = updated.merchant.ifBlank {
                // The reminder label falls back from a blank merchant to the name of the category
                // matching `categoryId`, then to "Payment".
                data.value.categories.find { it.id == updated.categoryId }?.name ?: "Payment"
            }
            // An offset of "none" cancels any reminder already scheduled for this id instead of
            // scheduling one.
            if (updated.reminderOffset != "none") {
                (context as? Activity)?.let { ReminderScheduler.requestPermissionIfNeeded(it) }
                ReminderScheduler.schedule(
                    context = context,
                    transactionId = saved,
                    merchant = label,
                    transactionDate = updated.transactionDate,
                    recurrence = updated.recurrence,
                    offset = updated.reminderOffset,
                )
            } else {
                ReminderScheduler.cancel(context, saved)
            }
            // The editor is closed before the refresh, so a failed reload still dismisses it.
            editor.value = null
            runCatching { repo.load() }
                .onSuccess { data.value = it }
                .onFailure { error.value = it.message ?: "Saved, but refresh failed" }
        }.onFailure { failure ->
            handleFailure(planLimit, error, failure, "Could not save transaction")
        }
        // This runs after both success and failure because `runCatching` keeps exceptions from
        // skipping it.
        busy.value = false
    }
}
