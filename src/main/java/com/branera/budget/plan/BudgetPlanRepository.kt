/*
 * Fetches the signed-in user's plan through a Supabase RPC and maps its first row into a
 * `BudgetPlan`, falling back to the default free plan whenever anything fails.
 */
package com.branera.budget.plan

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class BudgetPlanRepository(
    private val client: SupabaseClient
) {
    suspend fun load(): BudgetPlan {
        return runCatching {
            val row = client.postgrest
                .rpc("get_my_budget_plan_plus")
                .decodeList<BudgetPlanRow>()
                .first()

            BudgetPlan(
                name = row.plan,
                limits = row.limits.mapValues { (_, value) ->
                    runCatching { value.jsonPrimitive.intOrNull ?: 0 }.getOrDefault(0)
                },
                premiumUntil = row.premiumUntil,
                entitlementPlan = row.entitlementPlan,
                entitlementSource = row.entitlementSource,
                isAdmin = row.isAdmin
            )
        }.getOrElse {
            // Reached on any error, including an empty result from `first()`.
            BudgetPlan()
        }
    }

}
