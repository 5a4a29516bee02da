/*
 * Holds the selected theme key in a process-wide StateFlow, backed by one entry in private shared
 * preferences. initialize loads the saved key into the flow, and set validates, saves, then
 * publishes it. Until initialize runs, collectors see "graphite".
 */
package com.branera.budget.theme

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object BudgetThemeState {
    private const val PREFS = "budget_theme"
    private const val KEY = "theme_key"

    private val _themeKey = MutableStateFlow("graphite")
    val themeKey: StateFlow<String> = _themeKey

    val options = listOf(
        BudgetThemeOption("graphite", "Graphite"),
        BudgetThemeOption("ocean", "Ocean"),
        BudgetThemeOption("forest", "Forest"),
        BudgetThemeOption("violet", "Violet"),
        BudgetThemeOption("sunset", "Sunset"),
        BudgetThemeOption("rose", "Rose")
    )

    fun initialize(context: Context) {
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Stored values are not checked against options here; BudgetTheme draws any unmatched key
        // with its fallback palette.
        _themeKey.value = sp.getString(KEY, "graphite") ?: "graphite"
    }

    fun set(context: Context, key: String) {
        // Unknown keys fall back to the default theme
        val safe = options.firstOrNull { it.key == key }?.key ?: "graphite"
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        sp.edit().putString(KEY, safe).apply()
        // The flow updates right after the write is queued, so collectors react before the
        // background disk write finishes.
        _themeKey.value = safe
    }
}
