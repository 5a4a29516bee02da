/*
 * Carries one plan record for kotlinx.serialization, keeping limits as an untyped JSON object.
 */
package com.branera.budget.plan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only plan and limits are required; absent entitlement fields decode as free, default_free,
 * non-admin.
 */
@Serializable
data class BudgetPlanRow(
    val plan: String,
    val limits: JsonObject,
    @SerialName("premium_until") val premiumUntil: String? = null,
    @SerialName("entitlement_plan") val entitlementPlan: String = "free",
    @SerialName("entitlement_source") val entitlementSource: String = "default_free",
    @SerialName("is_admin") val isAdmin: Boolean = false,
)
