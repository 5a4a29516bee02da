/*
 * Reads product prices from Supabase, calls server functions to submit and list upgrade requests,
 * and inserts feedback rows. Each method is a separate suspend call on the shared client, and none
 * keeps state between calls.
 */
package com.branera.budget.product

import com.branera.budget.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Supabase access for product pricing, upgrade requests and feedback. */
class BudgetProductRepository(
    private val client: SupabaseClient,
) {
    /**
     * The query sorts by price_minor, and inactive rows are dropped afterwards on the client, so
     * the list stays in ascending price order.
     */
    suspend fun pricing(): List<BudgetPrice> =
        client.from("budget_product_pricing")
            .select { order("price_minor", Order.ASCENDING) }
            .decodeList<BudgetPrice>()
            .filter { it.active }

    /**
     * The product key is passed as the function's p_product_key argument, and the response is
     * decoded as a single result.
     */
    suspend fun requestUpgrade(productKey: String): UpgradeRequestResult =
        client.postgrest.rpc(
            "budget_submit_upgrade_request",
            buildJsonObject { put("p_product_key", productKey) },
        ).decodeAs<UpgradeRequestResult>()

    suspend fun hubUpgradeRequests(): List<BudgetUpgradeRequest> =
        client.postgrest.rpc("budget_hub_upgrade_requests")
            .decodeList<BudgetUpgradeRequest>()

    suspend fun submitFeedback(category: String?, message: String, rating: Int?) {
        // The length is checked after trimming, so "  ab  " fails with an IllegalArgumentException
        // before any network call.
        require(message.trim().length >= 3) { "Tell us a little more." }
        // Stores the trimmed message with the app's version name; category and rating may be null.
        client.from("budget_feedback").insert(
            listOf(
                FeedbackInsert(
                    category = category,
                    message = message.trim(),
                    rating = rating,
                    appVersion = BuildConfig.VERSION_NAME,
                ),
            ),
        )
    }
}
