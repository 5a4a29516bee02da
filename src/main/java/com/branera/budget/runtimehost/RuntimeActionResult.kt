/*
 * Holds a runtime action's outcome as a kotlinx-serializable record, mapping snake_case JSON keys
 * such as record_id onto camelCase properties.
 */
package com.branera.budget.runtimehost

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray

/**
 * Every property has a default, so absent JSON keys decode to false, null or an empty
 * native_commands array.
 */
@Serializable
data class RuntimeActionResult(
    val ok: Boolean = false,
    val operation: String? = null,
    @SerialName("record_id") val recordId: String? = null,
    @SerialName("entity_type") val entityType: String? = null,
    @SerialName("native_commands") val nativeCommands: JsonArray = buildJsonArray {},
    val message: String? = null,
    val data: JsonElement? = null,
)
