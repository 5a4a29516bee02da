/*
 * Pairs a feature label with detail text describing a plan limit.
 */
package com.branera.budget.plan

data class PlanLimitNotice(
    val featureLabel: String,
    val detail: String,
)
