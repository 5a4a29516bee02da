/*
 * Serializable price record whose snake_case JSON keys map to properties through @SerialName;
 * active falls back to true when its key is absent from input.
 */
package com.branera.budget.product

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BudgetPrice(
    @SerialName("product_key") val productKey: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("billing_period") val billingPeriod: String,
    @SerialName("price_minor") val priceMinor: Int,
    val currency: String,
    val active: Boolean = true,
)
