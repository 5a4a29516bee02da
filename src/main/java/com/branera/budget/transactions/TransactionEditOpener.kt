/*
 * Invoking it opens the editor by writing a new draft, built from the captured transaction, into
 * the shared editor state.
 */
package com.branera.budget.transactions

import androidx.compose.runtime.MutableState

internal class TransactionEditOpener(
    private val transaction: BudgetTransaction,
    private val editor: MutableState<TransactionDraft?>,
) : () -> Unit {
    override fun invoke() {
        // The draft keeps the transaction's id and its other fields; the amount goes through
        // minorToInput, and a null merchant or note becomes an empty string.
        editor.value =
            TransactionDraft(
                id = transaction.id,
                accountId = transaction.accountId,
                transactionType = transaction.transactionType,
                amountText = transaction.amountMinor.minorToInput(),
                merchant = transaction.merchant.orEmpty(),
                note = transaction.note.orEmpty(),
                transactionDate = transaction.transactionDate,
                categoryId = transaction.categoryId,
                recurrence = transaction.recurrence,
                reminderOffset = transaction.reminderOffset,
            )
    }
}
