/*
 * Calls three Supabase Postgrest RPCs and keeps the latest runtime bundle as JSON in per-user
 * shared preferences. refresh stores each bundle it fetches, and cached reads that entry back, so
 * refresh only has a real fallback after an earlier success; otherwise it yields a default
 * RuntimeBundle. listRecords turns failures into an empty list, while execute passes them to the
 * caller.
 */
package com.branera.budget.runtimehost

import android.content.Context
import com.branera.budget.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RuntimeHostRepository(
    context: Context,
    private val client: SupabaseClient,
    userId: String,
) {
    private val prefs = context.getSharedPreferences("budget_runtime_host_v2", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Blank user ids all map to bundle_unknown, so they share one cache entry.
     */
    private val cacheKey = "bundle_${userId.ifBlank { "unknown" }}"

    // Fetches the bundle and caches it; on any failure the cached bundle is returned instead.
    suspend fun refresh(): RuntimeBundle = runCatching {
        // The host version compiled into the app is sent as p_host_version.
        val row = client.postgrest.rpc("get_budget_runtime_bundle", buildJsonObject { put("p_host_version", BuildConfig.RUNTIME_HOST_VERSION) })
        val bundle = row.decodeAs<RuntimeBundle>()
        // apply writes in the background, so the bundle is returned before it is surely on disk.
        prefs.edit().putString(cacheKey, json.encodeToString(RuntimeBundle.serializer(), bundle)).apply()
        bundle
    }.getOrElse { cached() }

    fun cached(): RuntimeBundle {
        val value = prefs.getString(cacheKey, null) ?: return RuntimeBundle()
        // Stored JSON that no longer decodes gives a default bundle instead of throwing.
        return runCatching { json.decodeFromString(RuntimeBundle.serializer(), value) }.getOrDefault(RuntimeBundle())
    }

    suspend fun listRecords(entityType: String): List<RuntimeRecord> = runCatching {
        client.postgrest.rpc("budget_runtime_list_records", buildJsonObject {
            put("p_entity_type", entityType)
            // Only the first 250 records are requested, and no further pages are fetched.
            put("p_limit", 250)
            put("p_offset", 0)
        }).decodeAs<List<RuntimeRecord>>()
    }.getOrDefault(emptyList())

    /**
     * This call has no runCatching, so network and decoding errors reach the caller.
     */
    suspend fun execute(actionKey: String, recordId: String?, payload: JsonObject): RuntimeActionResult =
        client.postgrest.rpc("budget_runtime_execute", buildJsonObject {
            put("p_action_key", actionKey)
            // A null recordId is sent as an explicit JSON null, so p_record_id is always present.
            if (recordId == null) put("p_record_id", JsonNull) else put("p_record_id", recordId)
            put("p_payload", payload)
        }).decodeAs()
}
