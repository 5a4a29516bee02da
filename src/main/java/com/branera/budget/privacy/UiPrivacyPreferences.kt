/*
 * Stores two display settings in app-private shared preferences and builds a privacy policy from a
 * runtime bundle's "privacy_controls" manifest, defaulting each field separately.
 */
package com.branera.budget.privacy

import android.content.Context
import com.branera.budget.runtimehost.RuntimeBundle
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class UiPrivacyPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("budget_ui_preferences", Context.MODE_PRIVATE)

    /**
     * Setters save via apply(), which writes to disk asynchronously.
     */
    var hideAmounts: Boolean
        get() = prefs.getBoolean("hide_amounts", false)
        set(value) = prefs.edit().putBoolean("hide_amounts", value).apply()

    var displayCurrency: String
        get() = prefs.getString("display_currency", "SEK") ?: "SEK"
        set(value) = prefs.edit().putString("display_currency", value).apply()
}

fun RuntimeBundle.privacyPolicy(): RuntimePrivacyPolicy {
    // No matching manifest yields the all-default policy.
    val payload = manifests.firstOrNull { it.manifestKey == "privacy_controls" }?.payload ?: return RuntimePrivacyPolicy()
    return RuntimePrivacyPolicy(
        requirePinToReveal = runCatching { payload["require_pin_to_reveal"]?.jsonPrimitive?.booleanOrNull }.getOrNull() ?: true,
        revealTimeoutSeconds = (runCatching { payload["reveal_timeout_seconds"]?.jsonPrimitive?.intOrNull }.getOrNull() ?: 60).coerceIn(15, 900),
        potsAlwaysVisible = runCatching { payload["pots_always_visible"]?.jsonPrimitive?.booleanOrNull }.getOrNull() ?: true,
    )
}
