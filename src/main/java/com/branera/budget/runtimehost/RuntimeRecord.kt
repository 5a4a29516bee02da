package com.branera.budget.runtimehost

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * One record that budget_runtime_list_records returns: its id, entity type and field values.
 */
@Serializable
data class RuntimeRecord(
    val id: String,
    @SerialName("entity_type") val entityType: String = "",
    val data: JsonObject = buildJsonObject { },
)
