/*
 * Serializable payload for creating an account, with snake_case wire names for type and opening
 * balance, which defaults to zero.
 */
package com.branera.budget.transactions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AccountInsert(
    val name: String,
    @SerialName("account_type") val accountType: String,
    val currency: String,
    @SerialName("opening_balance_minor") val openingBalanceMinor: Long = 0,
)
