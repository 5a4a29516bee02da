package com.branera.budget.pots

/**
 * Internal, so the widget's files share it.
 */
internal enum class PotChartStyle {
    PIE,
    BAR,
    TREND,
}
