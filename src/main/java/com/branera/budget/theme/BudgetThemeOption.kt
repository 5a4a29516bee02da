package com.branera.budget.theme

/**
 * One entry of the theme picker: the key that BudgetTheme reads and the label Settings shows.
 */
data class BudgetThemeOption(val key: String, val label: String)
