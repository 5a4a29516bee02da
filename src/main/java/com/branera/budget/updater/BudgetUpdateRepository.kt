/*
 * Fetches the backend's latest-release feed through the Supabase functions client and compares its
 * versionCode with the installed build's. Unknown JSON keys are ignored. Any error in the call or
 * in decoding becomes a Failure message, so callers never receive an exception.
 */
package com.branera.budget.updater

import com.branera.budget.BuildConfig
import com.branera.budget.core.AppServices
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.functions.functions
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

/** Reads the release feed that the backend's budget-latest-release function serves. */
class BudgetUpdateRepository(
    private val client: SupabaseClient = AppServices.supabase,
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetchLatest(): UpdateCheckResult = runCatching {
        val body = client.functions.invoke("budget-latest-release").bodyAsText()
        val release = json.decodeFromString<BudgetRelease>(body)
        // Only a strictly higher code counts as available.
        if (release.versionCode > BuildConfig.VERSION_CODE) UpdateCheckResult.Available(release)
        else UpdateCheckResult.UpToDate("Budget ${BuildConfig.VERSION_NAME} is up to date.")
    }.getOrElse {
        // If the error has no message, its class name is shown instead.
        UpdateCheckResult.Failure("Could not check for updates: ${it.message ?: it::class.java.simpleName}")
    }
}
