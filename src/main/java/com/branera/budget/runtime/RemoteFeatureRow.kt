/*
 * Holds one decoded feature row, mapping snake_case JSON fields to properties.
 */
package com.branera.budget.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * featureKey, displayName and enabled must be present, while the other fields fall back to their
 * defaults when missing.
 */
@Serializable
data class RemoteFeatureRow(
    @SerialName("feature_key") val featureKey: String,
    @SerialName("display_name") val displayName: String,
    val enabled: Boolean,
    @SerialName("tier_required") val tierRequired: String? = null,
    @SerialName("rollout_percent") val rolloutPercent: Int = 100,
    @SerialName("min_version_code") val minVersionCode: Int = 1,
    val config: JsonObject = JsonObject(emptyMap()),
)
