/*
 * Holds one budget category as a serializable record; decoding needs id, name and kind, while icon
 * defaults to null and archived to false.
 */
package com.branera.budget.transactions

import kotlinx.serialization.Serializable

@Serializable
data class BudgetCategory(
    val id: String,
    val name: String,
    val kind: String,
    val icon: String? = null,
    val archived: Boolean = false,
)
