/*
 * Renders a screen described by a manifest payload: it reads component and form definitions, loads
 * records for each data-bound entity type from the repository, and shows them through
 * RuntimeScreenHostContent inside a Scaffold with back and refresh buttons. Component actions and
 * form submits run through runRuntimeAction on the composition's coroutine scope, set the shared
 * busy flag, and increment refreshEpoch on success, which restarts the loading effect. A form
 * dialog is shown while a form key is selected. Failures go either to a plan-limit dialog or to
 * an inline error message.
 */
package com.branera.budget.runtimehost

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
        content = RuntimeScreenHostContent(
            components, manifest, scope, repository, context, payload, busyState, errorMessage, recordsState,
            selectedFormKeyState, selectedRecordState, refreshEpochState, planLimitNoticeState,
        ),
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
