/*
 * Pairs a runtime record with the calendar date it falls on.
 */
package com.branera.budget.runtimehost

import java.time.LocalDate

internal data class RuntimeCalendarOccurrence(
    val date: LocalDate,
    val record: RuntimeRecord
)
