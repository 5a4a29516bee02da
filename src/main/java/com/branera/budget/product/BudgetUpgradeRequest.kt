package com.branera.budget.product

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of the admin list of Budget Pro requests, as budget_hub_upgrade_requests returns it. */
@Serializable
data class BudgetUpgradeRequest(
    val email: String?,
    @SerialName("product_key") val productKey: String,
    val status: String,
)
