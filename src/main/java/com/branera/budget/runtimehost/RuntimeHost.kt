/*
 * Renders the manifests whose slot matches the given one as a vertical stack of clickable cards,
 * reading the title, subtitle and icon from each manifest's payload. A tap hands the whole
 * manifest to the caller's onOpen, so navigation stays outside this code.
 */
package com.branera.budget.runtimehost

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.branera.budget.plan.PlanLimitDialog
import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.plan.planLimitNotice
import com.branera.budget.reminders.ReminderScheduler
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

// Draws the runtime modules of one slot as cards, sorted by their sort order.
@Composable
fun RuntimeModules(manifests: List<RuntimeManifest>, slot: String? = "home", onOpen: (RuntimeManifest) -> Unit) {
    // A null slot selects only manifests whose slot is null; sortedBy is stable, so equal sort
    // orders keep their input order.
    val modules = manifests.filter { it.slot == slot }.sortedBy { it.sortOrder }
    // With no match nothing is emitted, not even an empty Column.
    if (modules.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        modules.forEach { module ->
            val title = module.payload.string("title") ?: module.manifestKey.humanize()
            val subtitle = module.payload.string("subtitle")
            Card(
                modifier = Modifier
                    .fillMaxWidth(),
                onClick = { onOpen(module) }
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both icons pass a null description, so they are treated as decorative.
                    Icon(iconFor(module.payload.string("icon")), null)
                    Spacer(Modifier.width(12.dp))
                    // Weight 1 gives the text the leftover width, which pushes the chevron to the
                    // far end.
                    Column(Modifier.weight(1f)) {
                        Text(title, fontWeight = FontWeight.Bold)
                        if (!subtitle.isNullOrBlank()) {
                            Text(subtitle, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    Icon(Icons.Default.ChevronRight, null)
                }
            }
        }
    }
}

/*
 * Renders a screen described by a manifest payload: it reads component and form definitions, loads
 * records for each data-bound entity type from the repository, and shows them through
 * RuntimeScreenHostContent inside a Scaffold with back and refresh buttons. Component actions and
 * form submits run through runRuntimeAction on the composition's coroutine scope, set the shared
 * busy flag, and increment refreshEpoch on success, which restarts the loading effect. A form
 * dialog is shown while a form key is selected. Failures go either to a plan-limit dialog or to
 * an inline error message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RuntimeScreenHost(
    manifest: RuntimeManifest,
    repository: RuntimeHostRepository,
    onBack: () -> Unit,
    onPlanAction: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val payload = manifest.payload
    val components = payload.array("components").objects()
    val forms = payload.array("forms").objects()
    // Entity types backing the data-bound components, one record list is loaded per type.
    val entityTypes = remember(manifest.version) {
        // Only the four listed component types contribute. distinct() means a type used by, say,
        // both a calendar and a bar chart is fetched once. The list is rebuilt only when the
        // manifest version changes, not on every recomposition.
        components.mapNotNull { component ->
            when (component.string("type")) {
                "calendar", "progress_list", "record_list", "bar_chart" -> component.string("entity_type")
                else -> null
            }
        }.distinct()
    }
    // Maps each entity type to its records. Each load replaces the whole map rather than merging
    // into it.
    val recordsState = remember { mutableStateOf(emptyMap<String, List<RuntimeRecord>>()) }
    var records by recordsState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val selectedFormKeyState = remember { mutableStateOf<String?>(null) }
    var selectedFormKey by selectedFormKeyState
    val selectedRecordState = remember { mutableStateOf<RuntimeRecord?>(null) }
    var selectedRecord by selectedRecordState
    // Used only as a key of the loading effect below. Each increment restarts that effect and
    // reloads every entity type.
    val refreshEpochState = remember { mutableIntStateOf(0) }
    var refreshEpoch by refreshEpochState
    val planLimitNoticeState = remember { mutableStateOf<PlanLimitNotice?>(null) }
    var planLimitNotice by planLimitNoticeState

    // Restarting on a version or epoch change cancels any load still in progress. The new load
    // then fetches everything again.
    LaunchedEffect(manifest.version, refreshEpoch) {
        busy = true
        // Calls listRecords for one type at a time, in list order, and publishes the map only
        // after all of them return. With no data-bound components, the map is simply empty.
        records = entityTypes.associateWith { entityType -> repository.listRecords(entityType) }
        busy = false
    }

    Scaffold(
        modifier = Modifier.safeDrawingPadding(),
        topBar = {
            Surface {
                TopAppBar(
                    title = { Text(payload.string("title") ?: "Screen") },
                    subtitle = { payload.string("description")?.let { Text(it) } },
                    navigationIcon = {
                        IconButton(
                            onClick = onBack,
                            modifier = Modifier.testTag("runtime-generated-screen-back"),
                        ) {
                            Text("‹", fontWeight = FontWeight.SemiBold)
                        }
                    },
                    actions = {
                        IconButton(onClick = { refreshEpoch += 1 }) {
                            // Refresh only bumps the epoch; the reload itself happens in the
                            // LaunchedEffect above.
                            Text("↻")
                        }
                    },
                )
            }
        },
        content = { padding -> RuntimeScreenHostContent(
            components, manifest, scope, repository, context, payload, busyState, errorMessage, recordsState,
            selectedFormKeyState, selectedRecordState, refreshEpochState, planLimitNoticeState,
        )(padding) },
    )

    // Nothing is shown if no form matches the key, for example a button whose form_key names no
    // form.
    selectedFormKey?.let { key ->
        forms.firstOrNull { it.string("key") == key }?.let { form ->
            val editingRecord = selectedRecord
            RuntimeFormDialog(
                form = form,
                editingRecord = editingRecord,
                onDismiss = {
                    selectedFormKey = null
                    selectedRecord = null
                },
                // The dialog closes only on success; after a failure it stays open with the form
                // still selected.
                onSubmit = { actionKey, recordId, input ->
                    scope.launch {
                        runRuntimeAction(
                            busyState, repository, actionKey, recordId, input, context, form, errorMessage,
                            selectedFormKeyState, selectedRecordState, refreshEpochState, planLimitNoticeState,
                        )
                    }
                },
            )
        }
    }

    // Choosing the plan action also closes any open form dialog before handing control to
    // onPlanAction.
    planLimitNotice?.let { notice ->
        PlanLimitDialog(
            notice = notice,
            onDismiss = { planLimitNotice = null },
            onViewPro = {
                planLimitNotice = null
                selectedFormKey = null
                selectedRecord = null
                onPlanAction()
            },
        )
    }
}

/**
 * A recognised plan-limit error takes priority and shows the plan dialog. Only when
 * planLimitNotice returns null does the user see a friendly error message instead.
 */
internal fun handleRuntimeFailure(
    setPlanLimitNotice: (PlanLimitNotice) -> Unit,
    setErrorMessage: (String) -> Unit,
    error: Throwable,
) {
    val notice = planLimitNotice(error)
    if (notice != null) {
        setPlanLimitNotice(notice)
        return
    }
    setErrorMessage(friendlyRuntimeError(error))
}

/*
 * Draws one UI element from a JSON description by switching on its "type" string, with each branch
 * reading its own keys and falling back to defaults when a key is absent. Cards recurse into their
 * nested "components" with the same records map and callbacks. Record lists, bar charts and
 * calendars look up their rows in the records map by "entity_type". Button clicks and record-card
 * actions are routed back to the caller through onOpenForm and onExecute, and any type not matched
 * here draws nothing.
 */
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
internal class RuntimeScreenState(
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
    screenState: RuntimeScreenState,
) {
    with(screenState) {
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

/*
 * Renders a month-grid calendar from a JSON component description and a list of records, placing
 * each record on the days its date and recurrence fields make it fall on within the shown month.
 * RuntimeCalendar keeps the visible month and the selected day as Compose state. Whenever the
 * month or its inputs change, it calls runtimeOccurrencesForMonth for every record and groups the
 * results by date. That single map feeds both the grid cells and the detail list below the grid.
 * Tapping a detail card passes that record to onOpenForm, together with the configured edit form
 * key.
 */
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
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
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

/*
 * Renders a card holding a bar chart of label/value pairs, optionally headed by a bold title. The
 * largest value sets the vertical scale, and the Canvas splits its width into one equal slot per
 * point. A row of short labels is laid out separately beneath the chart. Nothing is stored between
 * calls, so each recomposition redraws entirely from the arguments.
 */
// Draws an optional title, a bar chart of labelled values, and a row of short labels beneath it.
@Composable
private fun RuntimeBarChart(title: String?, points: List<Pair<String, Double>>) {
    // A null title draws no header at all.
    title?.let { Text(it, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            if (points.isEmpty()) Text("No data yet.") else {
                // The floor of 1.0 keeps the divisor positive when every value is zero, for
                // example all zeros give maxValue 1, so every bar has zero height.
                val maxValue = points.maxOf { it.second }.coerceAtLeast(1.0)
                Canvas(modifier = Modifier.fillMaxWidth().height(160.dp)) {
                    // With 4 points on a 400px width, each slot is 100px, each bar is 55px, and
                    // 22.5px is left on either side of it.
                    val slotWidth = size.width / points.size.coerceAtLeast(1)
                    val barWidth = slotWidth * 0.55f
                    points.forEachIndexed { index, point ->
                        val barHeight = ((point.second / maxValue) * (size.height * 0.9)).toFloat()
                        drawRoundRect(
                            color = Color(0xFF6D9BF1),
                            topLeft = Offset(index * slotWidth + ((slotWidth - barWidth) / 2), size.height - barHeight),
                            size = Size(barWidth, barHeight),
                            cornerRadius = CornerRadius(6.dp.toPx()),
                        )
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
                    // Only the first six points get a label, each cut to eight characters, and
                    // SpaceAround spaces them independently of the Canvas slots.
                    points.take(6).forEach { point -> Text(text = point.first.take(8), style = MaterialTheme.typography.labelSmall) }
                }
            }
        }
    }
}

/*
 * Shows a dialog form that a JSON description defines, for adding a record or editing one. It
 * keeps field values in a state map that starts from the record, a field default or an empty
 * value. It checks required fields on confirm. It then passes the chosen action key, the record id
 * and the collected values to the caller.
 */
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

/*
 * Renders one form field from a JSON spec and reports every edit through onValue with the spec's
 * key, holding no value of its own. The caller owns the value, so a field shows a change only
 * after the caller passes the new value back in. Text-like types edit in a text box, dates open
 * the platform date picker, fixed-choice types open a dropdown, and switches toggle a boolean.
 */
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
    val label = spec.string("label") ?: key.humanize()
    // A null value or a JSON null gives an empty string, so every branch below can use current
    // without a null check.
    val current = value?.jsonPrimitive?.contentOrNull.orEmpty()
    // A type string that matches no branch draws nothing. Typed input goes through
    // runtimeFieldInput, which filters number and money input and applies max_length.
    when (type) {
        "camera_ocr" -> RuntimeOcrField(label, current) { onValue(key, JsonPrimitive(it)) }
        "text", "number", "money", "multiline" -> OutlinedTextField(
            value = current,
            onValueChange = { raw -> runtimeFieldInput(type, onValue, key, spec, raw) },
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = type != "multiline",
            minLines = if (type == "multiline") 3 else 1,
            keyboardOptions = KeyboardOptions(keyboardType = when (type) { "number", "money" -> KeyboardType.Decimal; else -> KeyboardType.Text }),
        )
        "date" -> OutlinedButton(
            // The picker starts on the stored date, or today if none can be read.
            onClick = { pickDate(context, current, onValue, key) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Default.CalendarMonth, null)
            Spacer(Modifier.width(8.dp))
            // pickDate stores an ISO date string; a blank value shows the prompt instead.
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

/*
 * Turns user input into JSON values for keyed runtime form fields. Text is filtered and cut to
 * length before it is reported. Dates come from a platform dialog and are stored in yyyy-MM-dd
 * form. A multi-line field can be filled by camera OCR. Every value goes out through a callback,
 * so the caller owns the state and redraws with the new value.
 */
// Numeric fields keep only digits and separators; the value is cut to max_length (default 4000).
private fun runtimeFieldInput(
    type: String,
    onValue: (String, JsonElement) -> Unit,
    key: String,
    schema: JsonObject,
    input: String,
) {
    // Digits, '.', ',' and '-' are kept wherever they appear, so "-1,2.3-" stays as it is. Only
    // other characters, such as letters and spaces, are dropped: "12a5" for money becomes "125".
    // Other types pass through unchanged.
    val clean = if (type == "number" || type == "money") input.filter { it.isDigit() || it == '.' || it == ',' || it == '-' } else input
    // A missing max_length falls back to 4000. take returns a shorter string whole, so "125" with
    // max_length 2 is reported as "12".
    val max = schema.int("max_length") ?: 4000
    onValue(key, JsonPrimitive(clean.take(max)))
}

// Opens a date picker at the current value, or today if it does not parse.
private fun pickDate(context: Context, current: String, onValue: (String, JsonElement) -> Unit, key: String) {
    // An empty or non-ISO value throws inside runCatching and is replaced by today's date, so the
    // dialog always opens on a valid day.
    val parsed = runCatching { LocalDate.parse(current) }.getOrDefault(LocalDate.now())
    // The dialog counts months from 0 and LocalDate counts from 1. That is why monthValue - 1 goes
    // in and month + 1 comes out: picking the third month returns 2, which is stored as month 3.
    DatePickerDialog(context, { _, year, month, day -> onValue(key, JsonPrimitive(LocalDate.of(year, month + 1, day).toString())) }, parsed.year, parsed.monthValue - 1, parsed.dayOfMonth).show()
}

/**
 * A runtime text field with a button below it that scans text from a camera
 * picture using on-device ML Kit OCR. The recognised text is handed to
 * [onValueChange], the same callback used for keyboard input.
 */
@Composable
private fun RuntimeOcrField(label: String, value: String, onValueChange: (String) -> Unit) {
    val context = LocalContext.current
    // While true, the button is disabled, so a second capture cannot start while one is pending.
    var scanning by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Remembered, so one recogniser client survives recompositions instead of one being created on
    // every redraw.
    val recognizer = remember { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap == null) {
            // A cancelled capture returns a null bitmap, which only clears scanning and shows no
            // error.
            scanning = false
        } else {
            // On success, the field's whole value is replaced by the recognised text rather than
            // appended to it. Either outcome clears scanning.
            recognizer.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener { result -> onValueChange(result.text); scanning = false }
                .addOnFailureListener { error = "Could not read that image."; scanning = false }
        }
    }
    // Used only when the permission is not already held. When it is granted, the flow continues
    // into the same capture path the button uses.
    val requestCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            scanning = true
            takePicture.launch(null)
        } else {
            error = "Camera permission is required to scan."
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, minLines = 3)
        // Clearing error first hides any message from an earlier attempt as soon as a new scan
        // begins.
        OutlinedButton(
            onClick = {
                error = null
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    scanning = true
                    takePicture.launch(null)
                } else {
                    requestCamera.launch(Manifest.permission.CAMERA)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !scanning,
        ) {
            Icon(Icons.Filled.DocumentScanner, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(if (scanning) "SCANNING…" else "SCAN WITH CAMERA")
        }
        // The message stays visible until the next button press, because typing does not clear it.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/*
 * Turns server-described runtime commands and option codes into Android behavior and display text.
 * dispatchNativeCommands reads each command's fields through the JsonObject helpers, fills {{key}}
 * templates through resolve, and then shows a message, opens a URL, or schedules or cancels a
 * reminder through ReminderScheduler. The other functions map option codes, icon keys and error
 * messages to user-facing text or icons.
 */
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
private fun iconFor(key: String?): ImageVector = when (key) {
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

// Plain-call forms of the helpers above, as the calendar and the form dialog call them.
@JvmName("stringOf") private fun string(json: JsonObject, key: String): String? = json.string(key)
@JvmName("boolOf") private fun bool(json: JsonObject, key: String): Boolean? = json.bool(key)
@JvmName("arrayOf") private fun array(json: JsonObject, key: String): JsonArray = json.array(key)
@JvmName("objectsOf") private fun objects(array: JsonArray): List<JsonObject> = array.objects()
