/*
 * Renders one form field from a JSON spec and reports every edit through onValue with the spec's
 * key, holding no value of its own. The caller owns the value, so a field shows a change only
 * after the caller passes the new value back in. Text-like types edit in a text box, dates open
 * the platform date picker, fixed-choice types open a dropdown, and switches toggle a boolean.
 */
package com.branera.budget.runtimehost

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// Draws a single runtime form field, choosing the widget from the field's declared type.
@Composable
fun RuntimeField(
    context: Context,
    spec: JsonObject,
    value: JsonElement?,
    onValue: (String, JsonElement) -> Unit,
) {
    // A spec without a key draws nothing, since edits would have no key to report under.
    val key = spec.string("key") ?: return
    // A spec with no type is treated as plain text input.
    val type = spec.string("type") ?: "text"
    val label = spec.string("label") ?: humanize(key)
    // A null value or a JSON null gives an empty string, so every branch below can use current
    // without a null check.
    val current = value?.jsonPrimitive?.contentOrNull.orEmpty()
    // A type string that matches no branch draws nothing. For number and money, typed input keeps
    // only digits, dots and commas, and commas become dots, so "1,5kr" is stored as "1.5".
    when (type) {
        "camera_ocr" -> RuntimeOcrField(label, current) { onValue(key, JsonPrimitive(it)) }
        "text", "number", "money", "multiline" -> OutlinedTextField(
            value = current,
            onValueChange = { raw ->
                val clean = if (type == "number" || type == "money") raw.filter { it.isDigit() || it == '.' || it == ',' }.replace(',', '.') else raw
                onValue(key, JsonPrimitive(clean))
            },
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = type != "multiline",
            minLines = if (type == "multiline") 3 else 1,
            keyboardOptions = KeyboardOptions(keyboardType = when (type) { "number", "money" -> KeyboardType.Decimal; else -> KeyboardType.Text }),
        )
        "date" -> OutlinedButton(
            onClick = {
                // Start the picker on the stored date, or today if none can be read
                val initial = runCatching { LocalDate.parse(current) }.getOrElse { LocalDate.now() }
                DatePickerDialog(
                    context,
                    { _, year, month, day -> onValue(key, JsonPrimitive(LocalDate.of(year, month + 1, day).toString())) },
                    initial.year,
                    initial.monthValue - 1,
                    initial.dayOfMonth,
                ).show()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Default.CalendarMonth, null)
            Spacer(Modifier.width(8.dp))
            // The picker's months are zero-based, so its callback adds one and stores an ISO date
            // string, which LocalDate.parse can read back as the picker's start date; a blank
            // value shows the prompt instead.
            Text("$label: ${current.ifBlank { "Choose date" }}")
        }
        "select", "currency", "reminder", "recurrence" -> {
            // Currency uses the spec's options and falls back to the built-in list only when they
            // are empty. Reminder and recurrence always ignore the spec's options. A plain select
            // with no options opens an empty menu.
            val options = when (type) {
                "currency" -> spec.array("options").strings().ifEmpty { listOf("SEK", "DKK", "EUR", "USD", "NOK", "GBP", "CHF", "PLN", "CZK", "JPY", "CAD", "AUD") }
                "reminder" -> listOf("none", "24h", "1month")
                "recurrence" -> listOf("none", "daily", "weekly", "monthly")
                else -> spec.array("options").strings()
            }
            // The Box anchors the dropdown to the button so the menu opens beside it.
            Box {
                // The open flag is remembered across recompositions but resets to closed if the
                // field leaves composition.
                var open by remember { mutableStateOf(false) }
                OutlinedButton(
                    onClick = { open = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The stored value is shown even if it is not one of the current options.
                    Text("$label: ${displayOption(type, current)}")
                }
                // Dismissing the menu closes it without reporting a value.
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // Picking an item reports the raw option string, not its display text, and
                    // then closes the menu.
                    options.forEach { option ->
                        DropdownMenuItem(text = { Text(displayOption(type, option)) }, onClick = { onValue(key, JsonPrimitive(option)); open = false })
                    }
                }
            }
        }
        "switch" -> {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The label's weight takes the leftover width, which pushes the switch to the
                // row's end.
                Text(label, Modifier.weight(1f))
                // A missing or non-boolean value shows as off, and a toggle reports a JSON
                // boolean, not a string.
                Switch(checked = value?.jsonPrimitive?.booleanOrNull == true, onCheckedChange = { onValue(key, JsonPrimitive(it)) })
            }
        }
    }
}
