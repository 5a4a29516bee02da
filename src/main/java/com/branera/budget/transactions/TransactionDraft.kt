/*
 * Holds a transaction's fields as text and keeps the amount unparsed, with defaults only for id,
 * recurrence and reminderOffset.
 */
package com.branera.budget.transactions

data class TransactionDraft(
    val id: String? = null,
    val accountId: String,
    val transactionType: String,
    val amountText: String,
    val merchant: String,
    val note: String,
    val transactionDate: String,
    val categoryId: String?,
    val recurrence: String = "none",
    val reminderOffset: String = "none",
)
