/*
 * Carries the decoded outcome of an upgrade request, mapping snake_case JSON keys onto Kotlin
 * properties through kotlinx.serialization.
 */
package com.branera.budget.product

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when product_key, display_name or message is absent, since they lack defaults; a
 * missing ok reads as false.
 */
@Serializable
data class UpgradeRequestResult(
    val ok: Boolean = false,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("product_key") val productKey: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("billing_period") val billingPeriod: String? = null,
    @SerialName("price_minor") val priceMinor: Int? = null,
    val currency: String? = null,
    val message: String,
)
