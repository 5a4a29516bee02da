package com.branera.budget.transactions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON uses snake_case keys for two fields; a missing opening balance decodes as 0.
 */
@Serializable
data class BudgetAccount(
    val id: String,
    val name: String,
    @SerialName("account_type") val accountType: String,
    val currency: String,
    @SerialName("opening_balance_minor") val openingBalanceMinor: Long = 0,
    val archived: Boolean = false,
    // Worked out by the server: the opening balance plus income less expenses, up to today
    // (current) and over all transactions (balance).
    @SerialName("current_balance_minor") val currentBalanceMinor: Long = 0,
    @SerialName("balance_minor") val balanceMinor: Long = 0,
)
