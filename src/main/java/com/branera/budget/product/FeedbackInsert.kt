/*
 * Serializable feedback record: message and appVersion are required, and appVersion is written as
 * app_version.
 */
package com.branera.budget.product

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields left at their defaults, including platform, are dropped from JSON unless the Json config
 * sets encodeDefaults.
 */
@Serializable
internal data class FeedbackInsert(
    val category: String? = null,
    val message: String,
    val rating: Int? = null,
    @SerialName("app_version") val appVersion: String,
    val platform: String = "android",
)
