package com.branera.budget.transactions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A budget_transactions row. Amounts are in minor units; the date is yyyy-MM-dd.
 */
@Serializable
data class BudgetTransaction(
    val id: String,
    @SerialName("account_id") val accountId: String,
    @SerialName("transaction_type") val transactionType: String,
    @SerialName("amount_minor") val amountMinor: Long,
    val currency: String,
    val merchant: String? = null,
    val note: String? = null,
    @SerialName("transaction_date") val transactionDate: String,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("recurring_hint") val recurringHint: Boolean = false,
    val recurrence: String = "none",
    @SerialName("reminder_offset") val reminderOffset: String = "none",
    @SerialName("created_at") val createdAt: String? = null,
)

/**
 * The row that TransactionsRepository.create inserts.
 */
@Serializable
internal data class TransactionInsert(
    val id: String,
    @SerialName("account_id") val accountId: String,
    @SerialName("transaction_type") val transactionType: String,
    @SerialName("amount_minor") val amountMinor: Long,
    val currency: String,
    val merchant: String?,
    val note: String?,
    @SerialName("transaction_date") val transactionDate: String,
    @SerialName("category_id") val categoryId: String?,
    @SerialName("recurring_hint") val recurringHint: Boolean,
    val recurrence: String,
    @SerialName("reminder_offset") val reminderOffset: String,
)
