/*
 * Serializable category record with a name, a kind and an optional icon that defaults to null.
 */
package com.branera.budget.transactions

import kotlinx.serialization.Serializable

@Serializable
internal data class CategoryInsert(
    val name: String,
    val kind: String,
    val icon: String? = null,
)
