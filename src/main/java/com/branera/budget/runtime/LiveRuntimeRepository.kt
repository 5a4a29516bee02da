/*
 * Reads all rows from two Supabase tables, decodes them and returns them as keyed maps in one
 * snapshot, tagged with where the data came from.
 */
package com.branera.budget.runtime

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from

class LiveRuntimeRepository(private val client: SupabaseClient) {
    suspend fun refresh(): RuntimeSnapshot =
        runCatching {
            val featureRows = client.from("budget_runtime_features").select().decodeList<RemoteFeatureRow>()
            val pageRows = client.from("budget_runtime_pages").select().decodeList<RuntimePageRow>()
            // associateBy keeps only the last row for a repeated key.
            RuntimeSnapshot(featureRows.associateBy { it.featureKey }, pageRows.associateBy { it.pageKey}, "live")
        }.getOrElse { RuntimeSnapshot(source = "local-safe-defaults") }
}
