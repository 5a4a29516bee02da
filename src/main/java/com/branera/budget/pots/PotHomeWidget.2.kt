package com.branera.budget.pots

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.runtimehost.RuntimeHostRepository
import com.branera.budget.transactions.TransactionsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readPots(state: MutableState<List<PotSummary>>): List<PotSummary> = state.value

private fun readHistory(state: MutableState<List<PotHistory>>): List<PotHistory> = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelected(state: MutableState<PotSummary?>): PotSummary? = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readNotice(state: MutableState<PlanLimitNotice?>): PlanLimitNotice? = state.value

private fun readChartStyle(state: MutableState<PotChartStyle>): PotChartStyle =
    state.value

// Updates the chart style and remembers it in the preferences.
private fun setChartStyle(
    preferences: SharedPreferences,
    state: MutableState<PotChartStyle>,
    style: PotChartStyle,
) {
    setChartStyle(state, style)
    // The enum name is stored, so renaming a PotChartStyle constant loses the saved choice.
    // apply() writes in the background without reporting failure.
    preferences.edit().putString("chart_style", style.name).apply()
}

private fun reload(
    scope: CoroutineScope,
    runtimeRepository: RuntimeHostRepository,
    busy: MutableState<Boolean>,
    pots: MutableState<List<PotSummary>>,
    history: MutableState<List<PotHistory>>,
) {
    // Returns at once. Busy is true while both record lists load and are mapped.
    scope.launch {
        setBusy(busy, true)
        val records = runtimeRepository.listRecords("budget_envelope_summary")
        val liveHistory = runtimeRepository.listRecords("budget_envelope_history")
        // Records that don't map to a pot are dropped, so the list can be shorter than the
        // records.
        val latestPots = records.mapNotNull { it.toPotSummary() }
        setPots(pots, latestPots)
        // History is limited to the currency of the first pot, if there is one.
        val centralCurrency = readPots(pots).firstOrNull()?.currency
        // With no pots, every parsed history entry is kept. Entries that fail to parse are dropped
        // before the currency filter.
        setHistory(
            history,
            liveHistory
                .mapNotNull { it.toPotHistory() }
                .filter { entry -> centralCurrency == null || entry.currency == centralCurrency },
        )
        setBusy(busy, false)
    }
}

private fun handleSubmit(
    scope: CoroutineScope,
    selectedPot: PotSummary?,
    transactionsRepository: TransactionsRepository,
    accounts: List<*>,
    onBudgetChanged: () -> Unit,
    sheetState: MutableState<*>,
    messageState: MutableState<*>,
    runtimeRepository: RuntimeHostRepository,
    busy: MutableState<Boolean>,
    pots: MutableState<List<PotSummary>>,
    history: MutableState<List<PotHistory>>,
    notice: MutableState<PlanLimitNotice?>,
    accountId: String,
    amount: String,
    merchant: String,
) {
    // Returns before submitTransaction finishes, because the call runs in its own coroutine.
    scope.launch {
        submitTransaction(
            accountId = accountId,
            amount = amount,
            merchant = merchant,
            selectedPot = selectedPot,
            transactionsRepository = transactionsRepository,
            accounts = accounts,
            onBudgetChanged = onBudgetChanged,
            sheetState = sheetState,
            messageState = messageState,
            scope = scope,
            runtimeRepository = runtimeRepository,
            busy = busy,
            pots = pots,
            history = history,
            notice = notice,
        )
    }
}

private fun dismissNotice(pendingAfterNotice: () -> Unit, notice: MutableState<PlanLimitNotice?>) {
    // The notice is cleared before the pending action runs, so a notice set by that action is not
    // overwritten.
    setNotice(notice, null)
    pendingAfterNotice()
}
