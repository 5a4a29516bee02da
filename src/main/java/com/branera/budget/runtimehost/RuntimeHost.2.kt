/*
 * Renders a screen described by a manifest payload: it reads component and form definitions, loads
 * records for each data-bound entity type from the repository, and shows them through
 * RuntimeHostContent inside a Scaffold with back and refresh buttons. Delete, contract-action and
 * form-submit callbacks run on the composition's coroutine scope, set the shared busy flag, and
 * increment refreshEpoch on success, which restarts the loading effect. A form dialog is shown
 * while a form key is selected. Failures go either to a plan-limit dialog or to an inline error
 * message.
 */
package com.branera.budget.runtimehost

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.branera.budget.plan.PlanLimitDialog
import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.plan.planLimitNotice
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject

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
    var records by remember { mutableStateOf(emptyMap<String, List<RuntimeRecord>>()) }
    var busy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var selectedFormKey by remember { mutableStateOf<String?>(null) }
    var selectedRecord by remember { mutableStateOf<RuntimeRecord?>(null) }
    // Used only as a key of the loading effect below. Each increment restarts that effect and
    // reloads every entity type.
    var refreshEpoch by remember { mutableIntStateOf(0) }
    var planLimitNotice by remember { mutableStateOf<PlanLimitNotice?>(null) }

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
                    subtitle = payload.string("description"),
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
    ) { innerPadding ->
        RuntimeHostContent(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            components = components,
            records = records,
            isBusy = busy,
            errorMessage = errorMessage,
            onCreate = {
                selectedRecord = null
                selectedFormKey = forms.firstOrNull { it.string("mode") == "create" }?.string("key")
            },
            onEdit = { record ->
                selectedRecord = record
                selectedFormKey = forms.firstOrNull { it.string("mode") == "edit" }?.string("key")
            },
            onDelete = { record ->
                scope.launch {
                    busy = true
                    /**
                     * Clears any earlier message so a stale error doesn't stay on screen while the
                     * new request runs.
                     */
                    errorMessage = null
                    /**
                     * On success the epoch bump reloads the lists so the deleted record
                     * disappears. A failure is classified by handleRuntimeFailure.
                     */
                    runCatching { repository.deleteRecord(record.id) }
                        .onSuccess { refreshEpoch += 1 }
                        .onFailure { error -> handleRuntimeFailure({ planLimitNotice = it }, { errorMessage = it }, error) }
                    busy = false
                }
            },
            onRun = { action ->
                scope.launch {
                    busy = true
                    errorMessage = null
                    // A missing action key is sent as an empty string.
                    runCatching { repository.runContractAction(action.actionKey.orEmpty(), action.args) }
                        .onSuccess { refreshEpoch += 1 }
                        .onFailure { error -> handleRuntimeFailure({ planLimitNotice = it }, { errorMessage = it }, error) }
                    busy = false
                }
            },
        )
    }

    // Nothing is shown if no form matches the key. For example, without a form whose mode is
    // "create", onCreate sets the key to null and no dialog opens.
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
                onSubmit = { actionKey, argsKey, extra ->
                    scope.launch {
                        busy = true
                        errorMessage = null
                        // For id-keyed forms, the record's action args are combined with the
                        // dialog's extra values. When creating, there is no record, so the base is
                        // an empty object and effectively only extra is sent.
                        val values = if (argsKey == "id") {
                            (editingRecord?.toActionArgs() ?: buildJsonObject { }).merge(extra)
                        } else {
                            extra
                        }
                        runCatching { repository.runContractAction(actionKey, values) }
                            .onSuccess {
                                // The dialog closes only on success; after a failure it stays open
                                // with the form still selected.
                                selectedFormKey = null
                                selectedRecord = null
                                refreshEpoch += 1
                            }
                            .onFailure { error -> handleRuntimeFailure({ planLimitNotice = it }, { errorMessage = it }, error) }
                        busy = false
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
            onOpenPlan = {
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
private fun handleRuntimeFailure(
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
