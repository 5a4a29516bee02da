package com.branera.budget.insights

/**
 * Data class equality compares every field, and the lists by content.
 */
internal data class InsightSnapshot(
    val currency: String,
    val balance: Long,
    val incomeThisMonth: Long,
    val expenseThisMonth: Long,
    val months: List<MonthPoint>,
    val categories: List<CategoryPoint>
)
