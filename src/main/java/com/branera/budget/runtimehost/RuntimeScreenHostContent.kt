/*
 * Renders a runtime screen as one lazy column inside the given padding. The column holds an
 * optional progress bar while busy, a dismissable status card, and then one renderer per component
 * JSON object. When there are no components, it shows an empty-state text instead. The class is
 * itself a composable lambda over PaddingValues, so an instance can be passed wherever such
 * content is expected. Every renderer receives a RuntimeScreenState wrapping the same state
 * holders, so changes one renderer makes to them are seen by the others and by this column's
 * progress bar and message.
 */
package com.branera.budget.runtimehost

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branera.budget.plan.PlanLimitNotice
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * The class does not create the state holders it is given. It only reads and writes their values,
 * so their lifetime belongs to the caller.
 */
internal class RuntimeScreenHostContent(
    private val components: List<JsonObject>,
    private val manifest: RuntimeManifest,
    private val scope: CoroutineScope,
    private val repository: RuntimeHostRepository,
    private val context: Context,
    private val payload: JsonObject,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val records: MutableState<Map<String, List<RuntimeRecord>>>,
    private val activeFormKey: MutableState<String?>,
    private val editingRecord: MutableState<RuntimeRecord?>,
    private val refreshEpoch: MutableIntState,
    private val planLimit: MutableState<PlanLimitNotice?>,
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(padding: PaddingValues) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Busy is read while the items are built, so a change to it rebuilds the list and the
            // bar appears or disappears.
            if (busy.value) item { RuntimeProgressBar() }
            // A null message adds no item. Dismissing sets the message to null, which removes the
            // card on the next pass.
            messageText(message)?.let { text ->
                item {
                    RuntimeStatusMessage(
                        text = text,
                        onDismiss = { setMessage(message, null) },
                    )
                }
            }
            components.forEachIndexed { index, component ->
                item(key = "runtime_component_${manifest.manifestKey}_$index") {
                    RuntimeComponentRenderer(
                        component = component,
                        scope = scope,
                        repository = repository,
                        context = context,
                        screenState = RuntimeScreenState(
                            records = records,
                            activeFormKey = activeFormKey,
                            editingRecord = editingRecord,
                            busy = busy,
                            message = message,
                            refreshEpoch = refreshEpoch,
                            planLimit = planLimit,
                        ),
                    )
                }
            }
            if (components.isEmpty()) {
                // The payload's empty_message wins when present; otherwise the fixed default text
                // is shown.
                item { EmptyRuntimeMessage(payload.string("empty_message") ?: "No data yet.") }
            }
        }
    }
    private fun messageText(message: MutableState<String?>): String? = message.value
    private fun setMessage(message: MutableState<String?>, value: String?) { message.value = value }
}

@Composable
private fun RuntimeProgressBar() {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

// The status text beside a button that dismisses it.
@Composable
private fun RuntimeStatusMessage(text: String, onDismiss: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, modifier = Modifier.weight(1f))
            // The button only calls onDismiss, which here clears the shared message.
            TextButton(onClick = onDismiss) { Text("DISMISS") }
        }
    }
}

@Composable
private fun EmptyRuntimeMessage(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge)
}
