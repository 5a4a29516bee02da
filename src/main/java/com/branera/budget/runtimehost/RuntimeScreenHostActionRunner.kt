/*
 * Runs one action through the repository while flagging the screen busy, then writes the outcome
 * into shared Compose state. On success it sets a status message, dispatches any native commands,
 * clears the open form and edited record, and raises the refresh epoch. On failure it passes
 * handleRuntimeFailure two callbacks, one writing planLimit and one writing message. The private
 * setters only assign the holders' values.
 */
package com.branera.budget.runtimehost

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.branera.budget.plan.PlanLimitNotice
import kotlinx.serialization.json.JsonObject

// Executes a runtime action; on success closes the form and bumps the refresh epoch.
internal suspend fun runRuntimeAction(
    busy: MutableState<Boolean>,
    repository: RuntimeHostRepository,
    actionKey: String,
    recordId: String?,
    input: JsonObject,
    context: Context,
    form: JsonObject,
    message: MutableState<String?>,
    activeFormKey: MutableState<String?>,
    editingRecord: MutableState<RuntimeRecord?>,
    refreshEpoch: MutableIntState,
    planLimit: MutableState<PlanLimitNotice?>,
) {
    // Busy is raised before execute, so a progress indicator reading it shows for the whole call.
    setBusy(busy, true)
    runCatching { repository.execute(actionKey, recordId, input) }
        .onSuccess { result ->
            // The result's message wins, then the form's success_message, then a fixed default; a
            // message command dispatched after it replaces that text.
            setMessage(message, result.message ?: form.string("success_message") ?: "Saved")
            dispatchNativeCommands(context, result.nativeCommands, input, result) { setMessage(message, it) }
            // Clearing both the form key and the edited record leaves no form open in edit mode
            // once the action succeeds.
            setActiveFormKey(activeFormKey, null)
            setEditingRecord(editingRecord, null)
            // The epoch is read and then written back one higher, for example 3 becomes 4. The
            // changed value is what observers of refreshEpoch can react to.
            setRefreshEpoch(refreshEpoch, currentEpoch(refreshEpoch) + 1)
        }
        .onFailure { error -> handleRuntimeFailure({ planLimit.value = it }, { setMessage(message, it) }, error) }
    // This runs after whichever branch ran, because runCatching keeps an exception from execute
    // from leaving the function early.
    setBusy(busy, false)
}

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setMessage(message: MutableState<String?>, value: String?) {
    message.value = value
}

private fun setActiveFormKey(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setEditingRecord(state: MutableState<RuntimeRecord?>, value: RuntimeRecord?) {
    state.value = value
}

private fun setRefreshEpoch(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun currentEpoch(state: MutableIntState): Int = state.intValue
