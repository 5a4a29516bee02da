/*
 * Turns server-described runtime commands and option codes into Android behavior and display text.
 * dispatchNativeCommands reads each command's fields through the JsonObject helpers, fills {{key}}
 * templates through resolve, and then shows a message, opens a URL, or schedules or cancels a
 * reminder through ReminderScheduler. The other functions map option codes, icon keys and error
 * messages to user-facing text or icons.
 */
package com.branera.budget.runtimehost

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Savings
import com.branera.budget.reminders.ReminderScheduler
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

internal fun dispatchNativeCommands(context: Context, commands: JsonArray, formValues: JsonObject, actionResult: RuntimeActionResult, onMessage: (String) -> Unit) {
    // Array elements that are not JSON objects are dropped before dispatch, and commands with an
    // unrecognized or missing "type" are ignored.
    commands.objects().forEach { command ->
        when (command.string("type")) {
            "message" -> onMessage(command.string("text").orEmpty().resolve(formValues, actionResult))
            "open_url" -> {
                val url = command.string("url").orEmpty().resolve(formValues, actionResult)
                // A blank resolved URL opens nothing, and runCatching swallows any launch failure,
                // such as when no app can handle the URI.
                if (url.isNotBlank()) runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
            "schedule_reminder" -> {
                (context as? Activity)?.let { ReminderScheduler.requestPermissionIfNeeded(it) }
                // Permission is only requested when the context is an Activity, but scheduling
                // runs either way. Each missing field falls back to a template, so with no
                // "base_date" the form's due_date value is used.
                ReminderScheduler.schedule(
                    context,
                    (command.string("id") ?: "{{record_id}}").resolve(formValues, actionResult),
                    (command.string("title") ?: "Payment").resolve(formValues, actionResult),
                    (command.string("base_date") ?: "{{due_date}}").resolve(formValues, actionResult),
                    (command.string("recurrence") ?: "{{recurrence}}").resolve(formValues, actionResult),
                    (command.string("reminder_offset") ?: "{{reminder_offset}}").resolve(formValues, actionResult),
                )
            }
            "cancel_reminder" -> ReminderScheduler.cancel(context, (command.string("id") ?: "{{record_id}}").resolve(formValues, actionResult))
        }
    }
}

// Replaces {{record_id}} with the action's record id and other {{key}} placeholders with form values.
private fun String.resolve(values: JsonObject, result: RuntimeActionResult): String {
    // record_id is substituted first, so a null recordId leaves an empty string instead of a form
    // lookup for a "record_id" key.
    var out = replace("{{record_id}}", result.recordId.orEmpty())
    // Matches are collected into a list before any substitution. A placeholder with no form value
    // becomes empty, so "Due {{amount}}" with no amount gives "Due ".
    Regex("""\{\{([A-Za-z0-9_]+)\}\}""").findAll(out).toList().forEach { match ->
        out = out.replace(match.value, values[match.groupValues[1]]?.jsonPrimitive?.contentOrNull.orEmpty())
    }
    return out
}

/**
 * Known recurrence and reminder codes get fixed labels, and unknown codes fall back to humanize.
 * Any other type shows the raw value, or "Choose" when the value is blank.
 */
internal fun displayOption(type: String, value: String): String = when {
    type == "recurrence" -> when (value) { "none" -> "Never"; "daily" -> "Daily"; "weekly" -> "Weekly"; "monthly" -> "Monthly"; else -> value.humanize() }
    type == "reminder" -> when (value) { "none" -> "No reminder"; "24h" -> "24 hours before"; "1month" -> "1 month before"; else -> value.humanize() }
    else -> value.ifBlank { "Choose" }
}

/**
 * A null or unknown key gets the Bolt icon.
 */
private fun iconFor(key: String?): androidx.compose.ui.graphics.vector.ImageVector = when (key) {
    "calendar" -> Icons.Filled.CalendarMonth
    "wallet" -> Icons.Filled.AccountBalanceWallet
    "people" -> Icons.Filled.Groups
    "chart" -> Icons.Filled.Insights
    "business" -> Icons.Filled.BusinessCenter
    "travel" -> Icons.Filled.Flight
    "ai" -> Icons.Filled.AutoAwesome
    "receipt" -> Icons.Filled.ReceiptLong
    "savings" -> Icons.Filled.Savings
    else -> Icons.Filled.Bolt
}

/**
 * Checks run in order and the first match wins. The first two are case-insensitive, while the
 * disabled-action marker must match exactly. Otherwise the raw message is shown, or a generic
 * retry text when it is blank.
 */
private fun friendlyRuntimeError(throwable: Throwable): String = when {
    throwable.message.orEmpty().contains("PREMIUM_EXTRA_LOCKED", ignoreCase = true) -> "This item is preserved but locked. Renew Budget Pro to use or edit it again; deletion is still available."
    throwable.message.orEmpty().contains("Free plan limit", ignoreCase = true) -> "Your Free plan limit has been reached."
    "RUNTIME_ACTION_DISABLED_OR_UNKNOWN" in throwable.message.orEmpty() -> "This action is temporarily unavailable."
    else -> throwable.message.orEmpty().ifBlank { "Something went wrong. Try again." }
}

/**
 * Splits on underscores and hyphens and capitalizes each piece's first lowercase letter, so
 * "every_two-weeks" becomes "Every Two Weeks".
 */
internal fun String.humanize(): String = split('_', '-').joinToString(" ") { it.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase(Locale.getDefault()) else ch.toString() } }

/**
 * jsonPrimitive throws for arrays and objects, so runCatching turns a wrong-typed, missing or
 * unparseable value into null.
 */
internal fun JsonObject.string(key: String): String? = runCatching { this[key]?.jsonPrimitive?.contentOrNull }.getOrNull()
private fun JsonObject.bool(key: String): Boolean? = runCatching { this[key]?.jsonPrimitive?.booleanOrNull }.getOrNull()
private fun JsonObject.int(key: String): Int? = runCatching { this[key]?.jsonPrimitive?.intOrNull }.getOrNull()
private fun JsonObject.double(key: String): Double? = runCatching { this[key]?.jsonPrimitive?.doubleOrNull }.getOrNull()
/**
 * A missing or wrong-typed entry yields an empty container, so callers can iterate without null
 * checks.
 */
private fun JsonObject.array(key: String): JsonArray = this[key] as? JsonArray ?: buildJsonArray { }
private fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: buildJsonObject { }
private fun JsonArray.objects(): List<JsonObject> = filterIsInstance<JsonObject>()
/**
 * Non-primitive elements and JSON nulls are skipped rather than failing the whole list.
 */
private fun JsonArray.strings(): List<String> = mapNotNull { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
