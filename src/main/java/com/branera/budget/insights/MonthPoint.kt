/*
 * Records one calendar month's income and expense totals as a single point.
 */
package com.branera.budget.insights

import java.time.YearMonth

internal data class MonthPoint(val month: YearMonth, val income: Long, val expense: Long)
