/*
 * Groups display currency, balance, this month's income and expense, monthly history and category
 * totals.
 */
package com.branera.budget.insights

internal data class InsightSnapshot(
    val displayCurrency: String,
    val balanceMinor: Long,
    val thisMonthIncomeMinor: Long,
    val thisMonthExpenseMinor: Long,
    val recentMonths: List<MonthPoint>,
    val categories: List<CategoryPoint>
)
