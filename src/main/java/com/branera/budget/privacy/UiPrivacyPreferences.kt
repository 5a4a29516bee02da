package com.branera.budget.privacy

import android.content.Context

class UiPrivacyPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("budget_ui_preferences", Context.MODE_PRIVATE)

    /**
     * apply() persists asynchronously; reads see the new value at once.
     */
    var hideAmounts: Boolean
        get() = prefs.getBoolean("hide_amounts", false)
        set(value) = prefs.edit().putBoolean("hide_amounts", value).apply()

    /**
     * A stored null still reads back as "SEK".
     */
    var displayCurrency: String
        get() = prefs.getString("display_currency", "SEK") ?: "SEK"
        set(value) = prefs.edit().putString("display_currency", value).apply()
}
