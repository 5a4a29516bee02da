/*
 * Shows a dialog form that a JSON description defines, for adding a record or editing one. It
 * keeps field values in a state map that starts from the record, a field default or an empty
 * value. It checks required fields on confirm. It then passes the chosen action key, the record id
 * and the collected values to the caller.
 */
package com.branera.budget.runtimehost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Composable
private fun RuntimeFormDialog(
    form: JsonObject,
    editingRecord: RuntimeRecord?,
    onDismiss: () -> Unit,
    onSubmit: (String, String?, JsonObject) -> Unit,
) {
    val context = LocalContext.current
    val fields = objects(array(form, "fields"))
    // Keyed on the form and record id, so opening a different record rebuilds the map instead of
    // keeping stale entries.
    val values = remember(form, editingRecord?.id) {
        mutableStateMapOf<String, JsonElement>().apply {
            // Fields without a key are skipped, so they never get a value and are never submitted.
            fields.forEach { field ->
                val key = string(field, "key") ?: return@forEach
                // Precedence is record value, then the field's default, then false for a switch or
                // an empty string otherwise.
                put(
                    key,
                    editingRecord?.data?.get(key)
                        ?: field["default"]
                        ?: if (string(field, "type") == "switch") JsonPrimitive(false) else JsonPrimitive(""),
                )
            }
        }
    }
    // The error message is not keyed to the record, so it stays until the next confirm attempt
    // replaces it.
    var formError by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(string(form, "title") ?: if (editingRecord == null) "Add" else "Edit") },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A field with no key uses its whole JSON text as the list key, and lazy list keys
                // must be distinct.
                items(fields, key = { string(it, "key") ?: it.toString() }) { field ->
                    RuntimeField(context, field, string(field, "key")?.let { values[it] }) { key, value -> values[key] = value }
                }
                val error = formError
                if (error != null) {
                    item { RuntimeFormErrorText(error) }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val missingRequired = fields.firstOrNull { field ->
                        val key = string(field, "key") ?: return@firstOrNull false
                        // A switch holding false has content "false", which is not blank, so it
                        // always passes the required check.
                        bool(field, "required") == true &&
                            values[key]?.jsonPrimitive?.contentOrNull.orEmpty().isBlank()
                    }
                    if (missingRequired != null) {
                        // For example, a field labelled "Amount" gives "Amount is required.", and
                        // only the first missing field is reported.
                        formError = "${string(missingRequired, "label") ?: string(missingRequired, "key") ?: "Field"} is required."
                        return@TextButton
                    }
                    val actionKey = if (editingRecord == null) string(form, "submit_action_key") else string(form, "update_action_key") ?: string(form, "submit_action_key")
                    if (actionKey.isNullOrBlank()) {
                        formError = "This form is not available right now."
                        return@TextButton
                    }
                    onSubmit(actionKey, editingRecord?.id, buildJsonObject { values.forEach { (key, value) -> put(key, value) } })
                },
            ) { RuntimeFormButtonLabel(form) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { RuntimeFormCancelLabel() } },
    )
}

@Composable
private fun RuntimeFormErrorText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error)
}

// The form's submit_label, or SAVE.
@Composable
private fun RuntimeFormButtonLabel(form: JsonObject) {
    Text(string(form, "submit_label") ?: "SAVE")
}

@Composable
private fun RuntimeFormCancelLabel() {
    Text("CANCEL")
}
