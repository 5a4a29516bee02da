/*
 * Draws one UI element from a JSON description by switching on its "type" string, with each branch
 * reading its own keys and falling back to defaults when a key is absent. Cards recurse into their
 * nested "components" with the same records map and callbacks. Record lists, bar charts and
 * calendars look up their rows in the records map by "entity_type". Button clicks and record-card
 * actions are routed back to the caller through onOpenForm and onExecute, and any type not matched
 * here draws nothing.
 */
package com.branera.budget.runtimehost

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.branera.budget.plan.PlanLimitNotice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
private fun RuntimeComponent(
    component: JsonObject,
    records: Map<String, List<RuntimeRecord>>,
    onOpenForm: (String, RuntimeRecord?) -> Unit,
    onExecute: (String, String?, JsonObject) -> Unit,
) {
    // A missing or unrecognised type reaches the final else branch and emits nothing, so unknown
    // components are skipped rather than failing.
    when (component.string("type")) {
        "card" -> Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                component.string("title")?.let { Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
                component.string("body")?.let { Text(it) }
                // Nested components are drawn by calling this same function, so cards may hold
                // cards to any depth, all sharing the one records map and callbacks.
                component.array("components").objects().forEach { RuntimeComponent(it, records, onOpenForm, onExecute) }
            }
        }
        "text" -> Text(
            text = component.string("text").orEmpty(),
            style = when (component.string("style")) {
                "headline" -> MaterialTheme.typography.headlineSmall
                "title" -> MaterialTheme.typography.titleLarge
                "label" -> MaterialTheme.typography.labelLarge
                else -> MaterialTheme.typography.bodyLarge
            },
            fontWeight = if (component.bool("bold") == true) FontWeight.Bold else null,
        )
        "record_list" -> {
            val entityType = component.string("entity_type").orEmpty()
            // A missing entity_type becomes the empty-string key, and a key with no entry gives an
            // empty list, so both cases lead to the empty-state card below.
            val items = records[entityType].orEmpty()
            // When title_field is absent, the title is read from each record's "name" field.
            val titleField = component.string("title_field") ?: "name"
            val subtitleField = component.string("subtitle_field")
            val trailingField = component.string("trailing_field")
            val editFormKey = component.string("edit_form_key")
            val deleteActionKey = component.string("delete_action_key")

            component.string("title")?.let { Text(it, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
            if (items.isEmpty()) {
                // Shown whenever the list is empty, using empty_text if given and otherwise the
                // fixed fallback sentence.
                Card(modifier = Modifier.fillMaxWidth()) { Text(component.string("empty_text") ?: "Nothing here yet.", modifier = Modifier.padding(16.dp)) }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items.forEach { record ->
                        val premiumExtra = record.data.bool("premium_extra") == true
                        val locked = record.data.bool("locked") == true
                        Card(
                            onClick = { if (!locked && !editFormKey.isNullOrBlank()) onOpenForm(editFormKey, record) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = when {
                                // The conditions are checked in order, so a record flagged both
                                // locked and premium_extra gets the locked colour.
                                locked -> CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                                premiumExtra -> CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                                else -> CardDefaults.cardColors()
                            },
                        ) {
                            RecordCardContent(record, titleField, subtitleField, trailingField, premiumExtra, locked, editFormKey, deleteActionKey, onOpenForm, onExecute)
                        }
                    }
                }
            }
        }
        "button", "form_button" -> {
            val label = component.string("label") ?: "Continue"
            // The click passes form_key, action_key and the whole component to runComponentAction,
            // which decides what happens, so "button" and "form_button" behave the same here.
            val openForm = { runComponentAction(component.string("form_key"), onOpenForm, component.string("action_key"), onExecute, component) }
            if (component.string("style") == "outlined") {
                OutlinedButton(onClick = openForm, modifier = Modifier.fillMaxWidth()) { Text(label) }
            } else {
                Button(onClick = openForm, modifier = Modifier.fillMaxWidth()) { Text(label) }
            }
        }
        "open_url" -> {
            // The context is read during composition because a CompositionLocal cannot be read
            // inside the onClick lambda.
            val context = LocalContext.current
            val url = component.string("url")
            // A null or blank url makes the click do nothing, and runCatching swallows any
            // exception from startActivity, such as when no app can handle the URI.
            Button(
                onClick = { if (!url.isNullOrBlank()) runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(component.string("label") ?: "Open") }
        }
        "spacer" -> Spacer(Modifier.height((component.int("dp") ?: 8).dp))
        "divider" -> HorizontalDivider()
        "metric_row" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only the first four metrics are drawn; each card has weight 1, so three metrics each
            // take a third of the row width.
            component.array("metrics").objects().take(4).forEach { metric ->
                Card(modifier = Modifier.weight(1f)) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.Top) {
                        Text(metric.string("label").orEmpty(), style = MaterialTheme.typography.labelMedium)
                        Text(metric.string("value").orEmpty(), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        "progress" -> {
            // The value is clamped to the indicator's 0–1 range: 1.4 is shown as full, -0.2 as
            // empty, and a missing value as 0.
            val value = (component.double("value") ?: 0.0).toFloat().coerceIn(0f, 1f)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                component.string("label")?.let { Text(it, fontWeight = FontWeight.SemiBold) }
                LinearProgressIndicator(progress = { value }, modifier = Modifier.fillMaxWidth())
            }
        }
        "bar_chart" -> {
            val entityType = component.string("entity_type").orEmpty()
            // Each bar's label defaults to the record's "name" field and its value to the record's
            // "value" field.
            val labelField = component.string("label_field") ?: "name"
            val valueField = component.string("value_field") ?: "value"
            RuntimeBarChart(
                title = component.string("title"),
                points = records[entityType].orEmpty().mapNotNull { record ->
                    val label = record.data.string(labelField) ?: return@mapNotNull null
                    // A record is dropped when its label field is not a string (checked just
                    // above) or its value field gives no double; for example, a record with name
                    // "Rent" and value 900.5 becomes the point ("Rent", 900.5).
                    record.data.double(valueField)?.let { label to it }
                },
            )
        }
        "calendar" -> RuntimeCalendar(component, records[component.string("entity_type").orEmpty()].orEmpty(), onOpenForm)
        else -> {}
    }
}

// Draws one record's title, subtitle and trailing value, its lock state, and its edit and delete
// buttons. A locked record cannot be edited, but it can still be deleted.
@Composable
private fun RecordCardContent(
    record: RuntimeRecord,
    titleField: String,
    subtitleField: String?,
    trailingField: String?,
    premiumExtra: Boolean,
    locked: Boolean,
    editFormKey: String?,
    deleteActionKey: String?,
    onOpenForm: (String, RuntimeRecord?) -> Unit,
    onExecute: (String, String?, JsonObject) -> Unit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(record.data.string(titleField) ?: "No title", fontWeight = FontWeight.Bold)
                subtitleField?.let { record.data.string(it) }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
            trailingField?.let { record.data.string(it) }?.let { Text(it, fontWeight = FontWeight.SemiBold) }
        }
        when {
            locked -> Text("Locked: renew Budget Pro to edit", style = MaterialTheme.typography.labelMedium)
            premiumExtra -> Text("Pro extra", style = MaterialTheme.typography.labelMedium)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!locked && !editFormKey.isNullOrBlank()) TextButton(onClick = { onOpenForm(editFormKey, record) }) { Text("EDIT") }
            // The record's own values go along, so the result's commands can fill {{key}} templates.
            if (!deleteActionKey.isNullOrBlank()) TextButton(onClick = { onExecute(deleteActionKey, record.id, record.data) }) { Text("DELETE") }
        }
    }
}

// A form key opens that form empty, for a new record; otherwise an action key runs with the
// component's payload object and no record.
private fun runComponentAction(
    formKey: String?,
    onOpenForm: (String, RuntimeRecord?) -> Unit,
    actionKey: String?,
    onExecute: (String, String?, JsonObject) -> Unit,
    component: JsonObject,
) {
    when {
        !formKey.isNullOrBlank() -> onOpenForm(formKey, null)
        !actionKey.isNullOrBlank() -> onExecute(actionKey, null, component.obj("payload"))
    }
}

/**
 * The state holders that every component of one screen shares.
 */
internal class RuntimeLifecycleEnvironment(
    val records: MutableState<Map<String, List<RuntimeRecord>>>,
    val activeFormKey: MutableState<String?>,
    val editingRecord: MutableState<RuntimeRecord?>,
    val busy: MutableState<Boolean>,
    val message: MutableState<String?>,
    val refreshEpoch: MutableIntState,
    val planLimit: MutableState<PlanLimitNotice?>,
)

// Binds one component to the screen's shared state: a form opens by setting the active form key
// and record, and an action runs through runRuntimeAction, with the component as its form.
@Composable
internal fun RuntimeComponentRenderer(
    component: JsonObject,
    scope: CoroutineScope,
    repository: RuntimeHostRepository,
    context: Context,
    lifecycleEnvironment: RuntimeLifecycleEnvironment,
) {
    with(lifecycleEnvironment) {
        RuntimeComponent(
            component = component,
            records = records.value,
            onOpenForm = { formKey, record ->
                editingRecord.value = record
                activeFormKey.value = formKey
            },
            onExecute = { actionKey, recordId, input ->
                scope.launch {
                    runRuntimeAction(busy, repository, actionKey, recordId, input, context, component, message, activeFormKey, editingRecord, refreshEpoch, planLimit)
                }
            },
        )
    }
}
