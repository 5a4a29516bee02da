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
)
