package com.branera.budget.pots

import com.branera.budget.runtimehost.RuntimeRecord
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

// Records without a category id are skipped; unreadable fields fall back to defaults.
private fun RuntimeRecord.toPotSummary(): PotSummary? {
    // runCatching is needed because jsonPrimitive throws when the value is an object or array, so
    // such a category_id skips the record just like a missing one.
    val category = runCatching { data["category_id"]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: return null
    return PotSummary(
        id,
        runCatching { data["name"]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: "Pot",
        category,
        runCatching { data["currency"]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: "SEK",
        runCatching { data["allocated_minor"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() }.getOrNull() ?: 0L,
        runCatching { data["spent_minor"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() }.getOrNull() ?: 0L,
        runCatching { data["remaining_minor"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() }.getOrNull() ?: 0L,
        runCatching { data["premium_extra"]?.jsonPrimitive?.booleanOrNull }.getOrNull() ?: false,
        runCatching { data["locked"]?.jsonPrimitive?.booleanOrNull }.getOrNull() ?: false,
        runCatching { data["premium_until"]?.jsonPrimitive?.contentOrNull }.getOrNull(),
        runCatching { data["lock_message"]?.jsonPrimitive?.contentOrNull }.getOrNull(),
    )
}

// Accepts an ISO instant or an offset date-time and formats it as a local date.
private fun proExpiryLabel(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    // Strings neither parser accepts give null, so no label is shown.
    val instant = runCatching { Instant.parse(raw) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
        ?: return null
    // The date uses the device zone, so an instant late in the UTC day can show as the next day,
    // for example 23:30Z at UTC+2.
    return instant.atZone(ZoneId.systemDefault())
        .toLocalDate()
        .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault()))
}

// Records without a label are skipped; unreadable fields fall back to defaults.
private fun RuntimeRecord.toPotHistory(): PotHistory? {
    val label = runCatching { data["label"]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: return null
    return PotHistory(
        label,
        runCatching { data["currency"]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: "SEK",
        runCatching { data["allocated_value"]?.jsonPrimitive?.doubleOrNull }.getOrNull() ?: 0.0,
        runCatching { data["spent_value"]?.jsonPrimitive?.doubleOrNull }.getOrNull() ?: 0.0,
    )
}
