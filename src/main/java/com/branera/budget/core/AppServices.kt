/*
 * Lazily builds a single Supabase client with the Auth, Postgrest and Functions plugins, plus a
 * single auth repository that shares that client; whichever property is read first builds the
 * client.
 */
package com.branera.budget.core

import com.branera.budget.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest

object AppServices {
    val supabase: SupabaseClient by lazy {
        // Connection settings are read once, when the client is first built, so later property
        // changes have no effect.
        createSupabaseClient(
            // A JVM system property overrides each built-in setting, e.g. to reach a local server.
            System.getProperty("budget.supabase.url") ?: BuildConfig.SUPABASE_URL,
            System.getProperty("budget.supabase.key") ?: BuildConfig.SUPABASE_PUBLISHABLE_KEY
        ) {
            install(Auth)
            install(Postgrest)
            install(Functions)
        }
    }

    val auth: BudgetAuthRepository by lazy {
        BudgetAuthRepository(supabase)
    }
}
