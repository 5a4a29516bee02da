/*
 * Holds one manifest record read from JSON, mapping snake_case keys onto properties through
 * SerialName.
 */
package com.branera.budget.runtimehost

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Decoding fails without manifest_key; every other missing key takes its default, such as an empty
 * payload object.
 */
@Serializable
data class RuntimeManifest(
    @SerialName("manifest_key") val manifestKey: String,
    val version: Int = 1,
    val slot: String = "home",
    @SerialName("sort_order") val sortOrder: Int = 100,
    @SerialName("tier_required") val tierRequired: String? = null,
    @SerialName("min_host_version") val minHostVersion: Int = 2,
    val payload: JsonObject = buildJsonObject { },
)
