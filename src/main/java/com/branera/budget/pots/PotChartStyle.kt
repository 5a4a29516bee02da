package com.branera.budget.pots

/**
 * Private, so only code in this file can use it.
 */
private enum class PotChartStyle {
    PIE,
    BAR,
    TREND,
}
