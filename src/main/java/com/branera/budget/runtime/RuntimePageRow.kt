/*
 * Holds one runtime page entry decoded from JSON, mapping snake_case keys onto these properties.
 */
package com.branera.budget.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Missing version, tier_required or payload keys decode as 1, null and an empty object.
 */
@Serializable
data class RuntimePageRow(
    @SerialName("page_key") val pageKey: String,
    val enabled: Boolean,
    val version: Int = 1,
    @SerialName("tier_required") val tierRequired: String? = null,
    val payload: JsonObject = JsonObject(emptyMap()),
)
