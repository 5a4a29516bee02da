/*
 * Renders a month-grid calendar from a JSON component description and a list of records, placing
 * each record on the days its date and recurrence fields make it fall on within the shown month.
 * RuntimeCalendar keeps the visible month and the selected day as Compose state. Whenever the
 * month or its inputs change, it calls runtimeOccurrencesForMonth for every record and groups the
 * results by date. That single map feeds both the grid cells and the detail list below the grid.
 * Tapping a detail card passes that record to onOpenForm, together with the configured edit form
 * key.
 */
package com.branera.budget.runtimehost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject

/**
 * Draws a title, a month header with previous and next buttons, a Monday-first grid of day cards,
 * and the occurrences for the selected day.
 */
@Composable
private fun RuntimeCalendar(
    component: JsonObject,
    records: List<RuntimeRecord>,
    onOpenForm: (String, RuntimeRecord?) -> Unit,
) {
    // Every record field name is read from the component, falling back to a fixed default when the
    // key is absent, so the same composable can serve differently shaped records.
    val dateField = string(component, "date_field") ?: "due_date"
    val recurrenceField = string(component, "recurrence_field") ?: "recurrence"
    val titleField = string(component, "title_field") ?: "name"
    val amountField = string(component, "amount_field") ?: "amount"
    val currencyField = string(component, "currency_field") ?: "currency"
    val kindField = string(component, "kind_field") ?: "flow_type"
    val editFormKey = string(component, "edit_form_key")

    // Both values start at the current month and today and live in plain remember, so they are
    // lost when the composable leaves the composition.
    var visibleMonth by remember { mutableStateOf(YearMonth.now()) }
    var selectedDate by remember { mutableStateOf(java.time.LocalDate.now()) }
    // Recomputed only when the records, the month or the two field names used for expansion
    // change. groupBy keeps encounter order, so the map's keys follow date order, and records
    // sharing a date keep their input order because sortedBy is stable.
    val byDate = remember(records, visibleMonth, dateField, recurrenceField) {
        records
            .flatMap { record ->
                runtimeOccurrencesForMonth(record, visibleMonth, dateField, recurrenceField)
            }
            .sortedBy { it.date }
            .groupBy { it.date }
    }
    val first = visibleMonth.atDay(1)
    val daysInMonth = visibleMonth.lengthOfMonth()
    // Monday-based offset of the first day, padded up to whole weeks
    val leading = first.dayOfWeek.value - 1
    // The trailing pad fills the last week up to seven cells. For example, a 30-day month starting
    // on Wednesday has leading 2, giving 32, then 32 % 7 = 4, so 3 pad cells and 35 cells in all.
    // The outer % 7 turns a pad of 7 into 0 when the days already fill whole weeks, such as 28
    // days starting on Monday.
    val total = leading + daysInMonth + ((7 - ((leading + daysInMonth) % 7)) % 7)
    val weekdays = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        string(component, "title")?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Button(onClick = { visibleMonth = visibleMonth.minusMonths(1) }) {
                        Text("Prev month")
                    }
                    // Month.name is the enum constant, so the header shows the month in capitals
                    // followed by the year.
                    Text(
                        text = visibleMonth.month.name + " " + visibleMonth.year,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Button(onClick = { visibleMonth = visibleMonth.plusMonths(1) }) {
                        Text("Next month")
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    weekdays.forEach { label ->
                        Text(
                            text = label,
                            modifier = Modifier.weight(1f).padding(horizontal = 2.dp),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                repeat(total / 7) { week ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        repeat(7) { column ->
                            val index = week * 7 + column
                            // Cells before the first day or after the last day get no date.
                            // Looking up null in byDate finds nothing, and clicking such a cell
                            // changes nothing.
                            val date = if (index < leading || index >= leading + daysInMonth) {
                                null
                            } else {
                                visibleMonth.atDay(index - leading + 1)
                            }
                            val matches = byDate[date].orEmpty()
                            Card(
                                onClick = { if (date != null) selectedDate = date },
                                modifier = Modifier.weight(1f).padding(2.dp),
                            ) {
                                Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(
                                        text = date?.dayOfMonth?.toString().orEmpty(),
                                        style = MaterialTheme.typography.labelMedium,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    // Only two titles fit in a cell, and the rest are counted.
                                    // Five occurrences, for instance, show two titles and "+3
                                    // more".
                                    matches.take(2).forEach { occurrence ->
                                        Text(
                                            text = string(occurrence.record.data, titleField) ?: "No title",
                                            style = MaterialTheme.typography.labelSmall,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                    if (matches.size > 2) {
                                        Text(
                                            text = "+${matches.size - 2} more",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // byDate only holds dates inside the visible month, so a selected day from another month
        // falls through to the empty message.
        val selectedOccurrences = byDate[selectedDate].orEmpty()
        if (selectedOccurrences.isNotEmpty()) {
            Text(
                text = selectedDate.toString(),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
            selectedOccurrences.forEach { occurrence ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { if (!editFormKey.isNullOrBlank()) onOpenForm(editFormKey, occurrence.record) },
                ) {
                    RuntimeOccurrenceCard(
                        record = occurrence.record,
                        amountField = amountField,
                        currencyField = currencyField,
                        kindField = kindField,
                        titleField = titleField,
                        recurrenceField = recurrenceField,
                    )
                }
            }
        } else {
            Text(
                text = "Nothing due on $selectedDate",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Returns the days within visibleMonth on which the record falls. A missing date, or one that
 * LocalDate.parse rejects (it expects ISO yyyy-MM-dd), yields no occurrences.
 */
private fun runtimeOccurrencesForMonth(
    record: RuntimeRecord,
    visibleMonth: YearMonth,
    dateField: String,
    recurrenceField: String,
): List<RuntimeCalendarOccurrence> {
    val baseDate = string(record.data, dateField)?.let {
        runCatching { LocalDate.parse(it) }.getOrNull()
    } ?: return emptyList()
    // A missing recurrence becomes "none", which like any unrecognised value lands in the one-off
    // branch.
    val recurrence = string(record.data, recurrenceField) ?: "none"
    val start = visibleMonth.atDay(1)
    val end = visibleMonth.atEndOfMonth()
    return when (recurrence) {
        "daily" -> {
            // Starts from the later of the base date and the first of the month, then emits every
            // day through month end. A base date on the 20th of a 31-day month gives days 20 to
            // 31, twelve entries. In any earlier month, firstOccurrence is after end, so the
            // result is empty.
            val firstOccurrence = if (baseDate.isAfter(start)) baseDate else start
            if (firstOccurrence.isAfter(end)) emptyList() else {
                generateSequence(firstOccurrence) { it.plusDays(1) }
                    .takeWhile { !it.isAfter(end) }
                    .map { date -> RuntimeCalendarOccurrence(date = date, record = record) }
                    .toList()
            }
        }
        "weekly" -> {
            if (baseDate.isAfter(end)) {
                emptyList()
            } else {
                // Jumps whole weeks from the base date toward the month start, so no loop walks
                // the entire gap. For example, a base date 10 days before the start gives 10 / 7 =
                // 1 week, which lands 3 days before the start. The while loop then adds one more
                // week, reaching the 5th. Because integer division rounds down, the jump never
                // overshoots the start, and at most one extra step is needed.
                val elapsedDays = if (baseDate.isBefore(start)) ChronoUnit.DAYS.between(baseDate, start) else 0L
                val weeksToSkip = (elapsedDays / 7).coerceAtLeast(0)
                var occurrence = baseDate.plusWeeks(weeksToSkip)
                while (occurrence.isBefore(start)) {
                    occurrence = occurrence.plusWeeks(1)
                }
                generateSequence(occurrence) { it.plusWeeks(1) }
                    .takeWhile { !it.isAfter(end) }
                    .map { date -> RuntimeCalendarOccurrence(date = date, record = record) }
                    .toList()
            }
        }
        "monthly" -> {
            // Nothing is shown in months before the base date's month. From that month on, there
            // is exactly one occurrence per month, on the base day of the month.
            if (visibleMonth.isBefore(YearMonth.from(baseDate))) {
                emptyList()
            } else {
                // Clamp to the month's last day, e.g. the 31st in a 30-day month
                val dayOfMonth = baseDate.dayOfMonth.coerceAtMost(visibleMonth.lengthOfMonth())
                listOf(
                    RuntimeCalendarOccurrence(
                        date = visibleMonth.atDay(dayOfMonth),
                        record = record,
                    )
                )
            }
        }
        else -> if (YearMonth.from(baseDate) == visibleMonth) {
            listOf(RuntimeCalendarOccurrence(date = baseDate, record = record))
        } else {
            emptyList()
        }
    }
}

// One occurrence in the selected day's list: title, kind and amount with currency, and how often
// it repeats.
@Composable
private fun RuntimeOccurrenceCard(
    record: RuntimeRecord,
    amountField: String,
    currencyField: String,
    kindField: String,
    titleField: String,
    recurrenceField: String,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(string(record.data, titleField) ?: "No title", fontWeight = FontWeight.Bold)
        val amount = string(record.data, amountField)?.let { "$it ${string(record.data, currencyField).orEmpty()}".trim() }
        Text(listOfNotNull(string(record.data, kindField)?.humanize(), amount).joinToString(" · "))
        Text(displayOption("recurrence", string(record.data, recurrenceField) ?: "none"), style = MaterialTheme.typography.bodySmall)
    }
}
