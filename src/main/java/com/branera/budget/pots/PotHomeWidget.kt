/*
 * Shows a home block of spending pots built from runtime host records, refreshed every 30 seconds,
 * with one tile per pot, a notice for locked pots, a chart card and a quick-expense dialog. reload
 * launches a coroutine that lists summary and history records, converts them with toPotSummary and
 * toPotHistory, and writes them into MutableState holders created in PotHomeWidget; the
 * composables read those holders through small read and set helpers. Tapping Add Expense checks
 * the accounts and sets the selected pot, which opens QuickPotExpenseDialog; Save goes through
 * handleSubmit, which hands the same state holders to addExpense. The chart style is read from
 * private preferences on first composition and written back by setChartStyle, and a non-null
 * plan-limit notice shows PlanLimitDialog.
 */
package com.branera.budget.pots

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.branera.budget.plan.PlanLimitDialog
import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.runtimehost.RuntimeHostRepository
import com.branera.budget.runtimehost.RuntimeRecord
import com.branera.budget.transactions.BudgetAccount
import com.branera.budget.transactions.TransactionsRepository
import com.branera.budget.transactions.formatMoney
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Owns all of the widget's mutable state and passes the holders to the helpers below. This lets a
 * reload or an expense save that finishes in a coroutine update the UI without returning a value.
 * The callbacks are supplied by the caller: onOpenDetails for Manage and tile taps, onViewPlan for
 * plan and unlock actions, and onMoneyChanged after an expense.
 */
@Composable
fun PotHomeWidget(
    runtimeRepository: RuntimeHostRepository,
    transactionsRepository: TransactionsRepository,
    accounts: List<BudgetAccount>,
    hideAmounts: Boolean,
    onOpenDetails: () -> Unit,
    onMoneyChanged: () -> Unit,
    onViewPlan: () -> Unit
) {
    // This scope is tied to the composition, so coroutines launched by reload and handleSubmit are
    // cancelled when the widget leaves the screen.
    val scope = rememberCoroutineScope()
    // Both lists start empty, and each reload replaces them as a whole rather than merging into
    // them.
    val summaries = remember { mutableStateOf(emptyList<PotSummary>()) }
    val history = remember { mutableStateOf(emptyList<PotHistory>()) }
    // Starts as true so the progress bar shows before the first load finishes, when there are no
    // pots to draw yet.
    val loading = remember { mutableStateOf(true) }
    // A non-null pot opens the quick-expense dialog for that pot, and dismissing the dialog sets
    // it back to null.
    val selected = remember { mutableStateOf<PotSummary?>(null) }
    // Holds the last account-check message from a tile's Add Expense action. It is shown in red
    // under the widget.
    val error = remember { mutableStateOf<String?>(null) }
    // When set, PlanLimitDialog is shown over the widget.
    val planLimit = remember { mutableStateOf<PlanLimitNotice?>(null) }
    val context = LocalContext.current
    // This private preferences file is also handed to PotHomeWidgetContent, which receives the
    // same store along with chartStyle.
    val preferences = remember { context.getSharedPreferences("budget_pot_dashboard", Context.MODE_PRIVATE) }
    // valueOf throws for a stored name that matches no PotChartStyle constant, so runCatching
    // turns that case into PIE. A missing key also gives PIE through the getString default. This
    // is read only once, because of remember.
    val chartStyle = remember {
        mutableStateOf(preferences.getString("chart_style", PotChartStyle.PIE.name)
            ?.let { name -> runCatching { PotChartStyle.valueOf(name) }.getOrDefault(PotChartStyle.PIE) }
            ?: PotChartStyle.PIE)
    }
    // Binds the remembered state into the shared reload, so the refresh loop can call it with no
    // arguments.
    fun reload() {
        reload(scope, runtimeRepository, loading, summaries, history)
    }
    // Refreshes the pots every 30 seconds while the widget is shown.
    LaunchedEffect(Unit) {
        // reload only launches a coroutine and returns at once. As a result, the 30-second pause
        // counts from each launch, not from when the previous load finished. The loop ends when
        // LaunchedEffect is cancelled as the widget leaves composition.
        while (true) {
            reload()
            delay(30_000)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Spending pots", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("Tap + to log directly against a pot", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = onOpenDetails) { Text("Manage") }
        }
        // The bar appears only while loading with no pots yet. Later refreshes set loading again,
        // but they keep the existing tiles on screen instead of swapping them for the bar.
        if (readBusy(loading) && readPots(summaries).isEmpty()) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        else if (readPots(summaries).isEmpty()) Card(modifier = Modifier.fillMaxWidth(), onClick = onOpenDetails) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("No pots yet", fontWeight = FontWeight.Bold)
                Text("Open Spending pots to enter a total, set a duration and divide it.", style = MaterialTheme.typography.bodySmall)
            }
        }
        else {
            // Tiles are laid out two per row. For example, five pots give rows of 2, 2 and 1.
            readPots(summaries).chunked(2).forEach { rowItems ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    rowItems.forEach { summary ->
                        PotTile(
                            summary = summary,
                            hideAmounts = hideAmounts,
                            modifier = Modifier.weight(1f),
                            onExpense = {
                                val matchingAccounts = accounts.filter { it.currency.equals(summary.currency, ignoreCase = true) }
                                when {
                                    // The checks run in order: no accounts at all comes first,
                                    // then no account in the pot's currency, compared without
                                    // regard to case. For example, a EUR pot with only SEK
                                    // accounts gets the second message. Only when at least one
                                    // account matches does the dialog open.
                                    accounts.isEmpty() -> error.value = "Add an account before logging an expense."
                                    matchingAccounts.isEmpty() -> error.value = "Add a ${summary.currency} account to quick-add expenses to this pot."
                                    else -> selected.value = summary
                                }
                            },
                            onTap = onOpenDetails,
                            onViewPlan = onViewPlan
                        )
                    }
                    // Fills the empty half of the row, so a lone last tile keeps the same width as
                    // the tiles above it.
                    if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            // This count uses the same locked flag as the tiles.
            val lockedPots = readPots(summaries).count { it.locked }
            // Shown only when at least one pot is locked, together with a route to the plan
            // screen.
            if (lockedPots > 0) Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Lock, contentDescription = null)
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // Singular text for exactly one locked pot; otherwise the count is put
                        // into the plural sentence.
                        Text(if (lockedPots == 1) "1 pot is locked" else "$lockedPots pots are locked", fontWeight = FontWeight.Bold)
                        Text("Nothing was deleted. Renew Pro to reactivate them, or open Manage to delete them.", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = onViewPlan) { Text("View plan") }
                }
            }

            // The chart card gets the preferences, so a change of chart style there can be saved
            // through setChartStyle.
            Card(modifier = Modifier.fillMaxWidth()) {
                PotHomeWidgetContent(hideAmounts, preferences, chartStyle, summaries, history)
            }
        }
        // Stays visible until something sets error to another value.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
    // The account list is filtered with the same case-insensitive currency test as the tile's
    // check. A dialog opened from a tile therefore always receives at least one account.
    readSelected(selected)?.let { summary ->
        val compatibleAccounts = accounts.filter { it.currency.equals(summary.currency, ignoreCase = true) }
        // The amount is passed on as the raw text typed in the dialog. handleSubmit receives every
        // state holder, so addExpense can close the dialog, show messages, reload pots or raise a
        // plan-limit notice.
        QuickPotExpenseDialog(
            pot = summary,
            accounts = compatibleAccounts,
            onDismiss = { selected.value = null },
            onSave = { accountId, amount, description ->
                handleSubmit(scope, summary, transactionsRepository, accounts, onMoneyChanged, selected, error, runtimeRepository, loading, summaries, history, planLimit, accountId, amount, description)
            }
        )
    }

    // A non-null notice shows the dialog. Both buttons clear the notice, and the View Pro button
    // also calls onViewPlan.
    readNotice(planLimit)?.let { notice ->
        PlanLimitDialog(
            notice = notice,
            onDismiss = { setNotice(planLimit, null) },
            onViewPro = { dismissNotice(onViewPlan, planLimit) }
        )
    }
}

/**
 * These helpers only read or write .value. A read made during composition is still a snapshot
 * read, so the widget recomposes when a coroutine later writes the holder.
 */
private fun readPots(state: MutableState<List<PotSummary>>): List<PotSummary> = state.value

private fun readHistory(state: MutableState<List<PotHistory>>): List<PotHistory> = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

/**
 * Written from reload's coroutine before and after the record lists are fetched.
 */
private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelected(state: MutableState<PotSummary?>): PotSummary? = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readNotice(state: MutableState<PlanLimitNotice?>): PlanLimitNotice? = state.value

private fun readChartStyle(state: MutableState<PotChartStyle>): PotChartStyle =
    state.value

/**
 * Replaces the whole list, and composables reading it through readPots recompose.
 */
private fun setPots(state: MutableState<List<PotSummary>>, value: List<PotSummary>) {
    state.value = value
}

private fun setHistory(state: MutableState<List<PotHistory>>, value: List<PotHistory>) {
    state.value = value
}

/**
 * Used both to close PlanLimitDialog and, through dismissNotice, before leaving for the plan
 * screen.
 */
private fun setNotice(state: MutableState<PlanLimitNotice?>, value: PlanLimitNotice?) {
    state.value = value
}

/**
 * This private overload takes only the state. The internal version with a SharedPreferences
 * parameter calls it and then saves the choice.
 */
private fun setChartStyle(state: MutableState<PotChartStyle>, style: PotChartStyle) {
    state.value = style
}

// Updates the chart style and remembers it in the preferences.
internal fun setChartStyle(
    preferences: SharedPreferences,
    state: MutableState<PotChartStyle>,
    style: PotChartStyle,
) {
    // The state changes first, so the chart switches on the next frame. apply() then writes the
    // preference in the background without blocking the UI thread.
    setChartStyle(state, style)
    preferences.edit().putString("chart_style", style.name).apply()
}

/**
 * Loads pot summaries and history in one launched coroutine and returns right away. Callers cannot
 * wait for it to finish; they only see the state holders change.
 */
internal fun reload(
    scope: CoroutineScope,
    runtimeRepository: RuntimeHostRepository,
    busy: MutableState<Boolean>,
    pots: MutableState<List<PotSummary>>,
    history: MutableState<List<PotHistory>>,
) {
    scope.launch {
        // Marks a load in progress. PotHomeWidget uses this together with an empty list to decide
        // whether to show the progress bar.
        setBusy(busy, true)
        // The summary and history lists are fetched one after the other inside the same coroutine.
        val records = runtimeRepository.listRecords("budget_envelope_summary")
        val liveHistory = runtimeRepository.listRecords("budget_envelope_history")
        // Records without a category id become null and are dropped here. The remaining pots keep
        // the order returned by listRecords.
        val latestPots = records.mapNotNull { it.toPotSummary() }
        setPots(pots, latestPots)
        // History is limited to the currency of the first pot, if there is one.
        val centralCurrency = readPots(pots).firstOrNull()?.currency
        setHistory(
            history,
            liveHistory
                .mapNotNull { it.toPotHistory() }
                .filter { entry -> centralCurrency == null || entry.currency == centralCurrency },
        )
        // The progress bar condition becomes false here, so the empty card or the tiles take its
        // place.
        setBusy(busy, false)
    }
}

/**
 * Only launches addExpense in the widget's scope, passing on every state holder. The dialog's Save
 * button therefore does not block, and it stays open until addExpense clears the selection.
 */
private fun handleSubmit(
    scope: CoroutineScope,
    selectedPot: PotSummary,
    transactionsRepository: TransactionsRepository,
    accounts: List<BudgetAccount>,
    onBudgetChanged: () -> Unit,
    sheetState: MutableState<PotSummary?>,
    messageState: MutableState<String?>,
    runtimeRepository: RuntimeHostRepository,
    busy: MutableState<Boolean>,
    pots: MutableState<List<PotSummary>>,
    history: MutableState<List<PotHistory>>,
    notice: MutableState<PlanLimitNotice?>,
    accountId: String,
    amount: String,
    merchant: String,
) {
    // Returns before addExpense finishes, because the call runs in its own coroutine.
    scope.launch {
        addExpense(
            accountId = accountId,
            amount = amount,
            merchant = merchant,
            pot = selectedPot,
            transactionsRepository = transactionsRepository,
            accounts = accounts,
            onMoneyChanged = onBudgetChanged,
            selectedPot = sheetState,
            message = messageState,
            scope = scope,
            runtimeRepository = runtimeRepository,
            busy = busy,
            pots = pots,
            history = history,
            planLimit = notice,
        )
    }
}

/**
 * The notice is cleared before the callback runs, so the dialog is gone even if the callback
 * navigates away.
 */
private fun dismissNotice(pendingAfterNotice: () -> Unit, notice: MutableState<PlanLimitNotice?>) {
    setNotice(notice, null)
    pendingAfterNotice()
}

/**
 * Draws one pot card. A locked pot swaps Add Expense for an unlock action that opens the plan
 * screen, and hideAmounts masks every money figure.
 */
@Composable
private fun PotTile(
    summary: PotSummary,
    hideAmounts: Boolean,
    modifier: Modifier,
    onExpense: () -> Unit,
    onTap: () -> Unit,
    onViewPlan: () -> Unit,
) {
    // The spent share is clamped to 0..1. For example, 7500 spent of 10000 gives 0.75, and 12000
    // of 10000 gives 1.0. A zero allocation returns 0 instead of dividing by zero.
    val spentFraction = if (summary.allocatedMinor > 0) {
        (summary.spentMinor.toFloat() / summary.allocatedMinor.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    // A locked pot takes the muted colour even if it is also a premium extra. Only unlocked
    // premium extras get the secondary container colour.
    val colors = when {
        summary.locked -> CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        summary.premiumExtra -> CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        else -> CardDefaults.cardColors()
    }
    Card(
        modifier = modifier,
        onClick = onTap,
        colors = colors,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = summary.name,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                // The badge appears only on premium-extra pots, and its colours follow the same
                // locked-first rule as the card.
                if (summary.premiumExtra) {
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = if (summary.locked) {
                            MaterialTheme.colorScheme.surface
                        } else {
                            MaterialTheme.colorScheme.secondary
                        },
                        contentColor = if (summary.locked) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSecondary
                        },
                    ) {
                        // Locked wins over heldByMoneyPlan when picking the badge text.
                        Text(
                            text = if (summary.locked) "Local Locked" else if (summary.heldByMoneyPlan) "Money Plan" else "Local Pro",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // Shows the server's lock message when there is one, otherwise a fixed sentence.
            if (summary.locked) {
                Text(
                    text = summary.lockMessage ?: "Pro expired. This pot is preserved but locked.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // A negative remaining amount is shown as a positive overspend. For example, remaining
            // -2500 is formatted as 2500 minor units with "over". Zero counts as "left".
            val allocatedLabel = if (hideAmounts) {
                "•••• ${summary.currency} left"
            } else if (summary.remainingMinor >= 0) {
                "${formatMoney(summary.remainingMinor, summary.currency)} left"
            } else {
                "${formatMoney(-summary.remainingMinor, summary.currency)} over"
            }
            // The label is the largest text on the tile.
            Text(
                text = allocatedLabel,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Black,
            )
            LinearProgressIndicator(
                progress = { spentFraction },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                text = if (hideAmounts) {
                    "Spent •••• of ••••"
                } else {
                    "Spent ${formatMoney(summary.spentMinor, summary.currency)} of ${formatMoney(summary.allocatedMinor, summary.currency)}"
                },
                style = MaterialTheme.typography.labelSmall,
            )
            // On a locked pot the button goes to the plan screen, so the account checks and the
            // dialog are never reached.
            FilledTonalButton(
                onClick = if (summary.locked) onViewPlan else onExpense,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
            ) {
                Text(
                    if (summary.locked) "Unlock Online" else "Add Expense",
                    maxLines = 1,
                )
            }
        }
    }
}

// Lists up to eight pots, each with its name, its spending against its
// allocation (masked when amounts are hidden), and a bar whose fill follows
// the share spent, capped at full.
@Composable
internal fun PotBarChart(pots: List<PotSummary>, hideAmounts: Boolean) {
    // The theme colours are read here because the Canvas draw lambda is not composable and cannot
    // read MaterialTheme itself.
    val trackColor = MaterialTheme.colorScheme.surfaceVariant
    val fillColor = MaterialTheme.colorScheme.primary
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the first eight pots in list order are drawn, and any later pots are left out.
        pots.take(8).forEach { pot ->
            val fraction = if (pot.allocatedMinor > 0L) {
                (pot.spentMinor.toFloat() / pot.allocatedMinor.toFloat()).coerceIn(0f, 1f)
            } else 0f
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row {
                    Text(pot.name, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    Text(
                        if (hideAmounts) "••••" else "${formatMoney(pot.spentMinor, pot.currency)} / ${formatMoney(pot.allocatedMinor, pot.currency)}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Draws the full-width track, then the fill at width times the fraction. A corner
                // radius of half the height gives both bars rounded ends.
                Canvas(Modifier.fillMaxWidth().height(12.dp)) {
                    drawRoundRect(
                        color = trackColor,
                        size = size,
                        cornerRadius = CornerRadius(size.height / 2f, size.height / 2f),
                    )
                    drawRoundRect(
                        color = fillColor,
                        size = Size(size.width * fraction, size.height),
                        cornerRadius = CornerRadius(size.height / 2f, size.height / 2f),
                    )
                }
            }
        }
    }
}

// Divides a circle between up to eight pots by their allocation, with a legend of each pot's
// name and allocation (masked when amounts are hidden).
@Composable
internal fun PotPieChart(pots: List<PotSummary>, hideAmounts: Boolean) {
    // The list is cut to eight before zero allocations are removed. A zero pot among the first
    // eight therefore shrinks the chart instead of letting a ninth pot in.
    val visible = pots.take(8).filter { it.allocatedMinor > 0L }
    // The sum is in the pots' minor units. Currencies are not converted, so pots in different
    // currencies are added together as raw numbers.
    val total = visible.sumOf { it.allocatedMinor }
    // Also covers an empty list. Returning here avoids dividing by a zero total in the sweep
    // below.
    if (total <= 0L) {
        Text("Allocate money to a pot to see how it is divided.")
        return
    }
    val scheme = MaterialTheme.colorScheme
    // Eight colours match the eight-pot cap, so colors[index] stays in range for both the arcs and
    // the legend.
    val colors = listOf(scheme.primary, scheme.tertiary, scheme.secondary, scheme.error, scheme.outline, scheme.inversePrimary, scheme.onSurfaceVariant, scheme.primaryContainer)
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(120.dp)) {
            // Slices start at the top and run clockwise in list order.
            var start = -90f
            visible.forEachIndexed { index, pot ->
                val sweep = 360f * pot.allocatedMinor / total
                drawArc(colors[index], start, sweep, useCenter = true)
                start += sweep
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            visible.forEachIndexed { index, pot ->
                Row {
                    // The dot uses the same index as the arc, so each legend row matches its
                    // slice.
                    Text("● ", color = colors[index], style = MaterialTheme.typography.labelMedium)
                    Text(
                        if (hideAmounts) "${pot.name} ••••" else "${pot.name} ${formatMoney(pot.allocatedMinor, pot.currency)}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Plots spent and allocated values as two lines, in the order of the history list, across the full
 * width. Month labels go underneath, and an optional line reports how the last entry compares to
 * its budget.
 */
@Composable
internal fun PotTrendChart(history: List<PotHistory>, hideSummary: Boolean) {
    if (history.isEmpty()) {
        Text("Your month-by-month tracking will appear here as you build history.")
        return
    }
    val spentColor = MaterialTheme.colorScheme.primary
    val allocatedColor = MaterialTheme.colorScheme.tertiary
    // The largest value across both series sets the vertical scale. The floor of 1.0 avoids
    // dividing by zero when every value is 0.
    val maxValue = history.maxOf { max(it.spentValue, it.allocatedValue) }.coerceAtLeast(1.0)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Text("● Spent", color = spentColor, style = MaterialTheme.typography.labelMedium)
            Text("● Budget", color = allocatedColor, style = MaterialTheme.typography.labelMedium)
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp),
        ) {
            // The largest value reaches 85% of the canvas height.
            val chartHeight = size.height * 0.85f
            // n points are spread evenly from the left edge to the right. For example, a width of
            // 300 with 4 entries gives a step of 100. A single entry gets a step of 0 and sits at
            // x = 0.
            val xStep = if (history.size <= 1) 0f else size.width / (history.size - 1)
            val spentPath = Path()
            val allocatedPath = Path()

            history.forEachIndexed { index, entry ->
                val x = xStep * index
                // The y axis runs downward, so the value is subtracted from the height. For
                // example, with a max of 200, a value of 100 lands at half of the 85% chart height
                // above the bottom.
                val spentY = size.height - ((entry.spentValue / maxValue).toFloat() * chartHeight)
                val allocatedY = size.height - ((entry.allocatedValue / maxValue).toFloat() * chartHeight)
                // Each path starts with moveTo at the first point, and every later point is joined
                // with lineTo.
                if (index == 0) {
                    spentPath.moveTo(x, spentY)
                    allocatedPath.moveTo(x, allocatedY)
                } else {
                    spentPath.lineTo(x, spentY)
                    allocatedPath.lineTo(x, allocatedY)
                }
            }

            drawPath(spentPath, color = spentColor, style = Stroke(width = 4f, cap = StrokeCap.Round))
            drawPath(allocatedPath, color = allocatedColor, style = Stroke(width = 4f, cap = StrokeCap.Round))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Labels are spread with SpaceBetween across the width and are not placed at the
            // plotted x positions.
            history.forEach { entry ->
                Text(entry.label, style = MaterialTheme.typography.labelSmall)
            }
        }
        if (!hideSummary) {
            val latest = history.last()
            // A positive delta means less was spent than budgeted. "%.0f" rounds to whole units in
            // the default locale. For example, a budget of 500 with 620 spent reads "120 over
            // budget".
            val delta = latest.allocatedValue - latest.spentValue
            val summary = if (delta >= 0) {
                "Latest month: ${String.format("%.0f", delta)} under budget"
            } else {
                "Latest month: ${String.format("%.0f", -delta)} over budget"
            }
            Text(summary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Collects an amount, a description and, when there is a choice, an account, then passes the raw
 * text to onSave. With no accounts it shows only an explanation with an OK button.
 */
@Composable
private fun QuickPotExpenseDialog(
    pot: PotSummary,
    accounts: List<BudgetAccount>,
    onDismiss: () -> Unit,
    onSave: (accountId: String, amount: String, description: String) -> Unit,
) {
    // Returning early means the state below is never created for an empty account list.
    if (accounts.isEmpty()) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Add expense") },
            text = { Text("Add a real Current account before saving pot expenses.") },
            confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        )
        return
    }
    // Prefer an account in the pot's currency, otherwise fall back to the first one.
    val defaultAccount = accounts.firstOrNull { it.currency.equals(pot.currency, ignoreCase = true) }
        ?: accounts.first()
    // The initial account is chosen once, because remember has no keys. The id then only changes
    // through the dropdown, even if the account list changes.
    val selectedAccountId = remember { mutableStateOf(defaultAccount.id) }
    val amountText = remember { mutableStateOf("") }
    val descriptionText = remember { mutableStateOf("") }
    val accountMenuExpanded = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add ${pot.name} expense") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Input is limited to digits, dots and commas, up to 20 characters. This still
                // allows text like "1.2.3". Save is enabled only when the text, with commas turned
                // into dots, parses to a number above zero; for example, "12,5" becomes 12.5.
                // onSave still receives the unconverted text.
                OutlinedTextField(
                    value = amountText.value,
                    onValueChange = { newValue ->
                        amountText.value = newValue.filter { it.isDigit() || it == '.' || it == ',' }.take(20)
                    },
                    label = { Text("Amount") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The description is cut to 120 characters as the user types.
                OutlinedTextField(
                    value = descriptionText.value,
                    onValueChange = { descriptionText.value = it.take(120) },
                    label = { Text("Description") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The picker appears only when there is more than one account. With a single
                // account, the default chosen above is saved.
                if (accounts.size > 1) {
                    Box(contentAlignment = Alignment.TopStart) {
                        OutlinedButton(
                            onClick = { accountMenuExpanded.value = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            QuickPotAccountButtonContent(accounts, selectedAccountId)
                        }
                        DropdownMenu(
                            expanded = accountMenuExpanded.value,
                            onDismissRequest = { accountMenuExpanded.value = false },
                        ) {
                            QuickPotAccountMenuContent(accounts, selectedAccountId, accountMenuExpanded)
                        }
                    }
                }
            }
        },
        confirmButton = {
            val amountValue = amountText.value.replace(",", ".").toDoubleOrNull()
            TextButton(
                onClick = {
                    onSave(
                        selectedAccountId.value,
                        amountText.value,
                        descriptionText.value,
                    )
                },
                enabled = amountValue != null && amountValue > 0.0,
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

// Names the chosen account on the picker button.
@Composable
private fun QuickPotAccountButtonContent(accounts: List<BudgetAccount>, selectedAccountId: MutableState<String>) {
    // Falls back to "Select account" if the stored id is not in the current list.
    Text(accounts.firstOrNull { it.id == selectedAccountId.value }?.name ?: "Select account", maxLines = 1)
}

// One item per account; picking one selects it and closes the menu.
@Composable
private fun QuickPotAccountMenuContent(
    accounts: List<BudgetAccount>,
    selectedAccountId: MutableState<String>,
    accountMenuExpanded: MutableState<Boolean>,
) {
    // Picking an item writes its id into the shared state, which both the button label and onSave
    // read.
    accounts.forEach { account ->
        DropdownMenuItem(
            text = { Text(account.name) },
            onClick = {
                selectedAccountId.value = account.id
                accountMenuExpanded.value = false
            }
        )
    }
}

// Records without a category id are skipped; unreadable fields fall back to defaults.
private fun RuntimeRecord.toPotSummary(): PotSummary? {
    // runCatching also absorbs the exception that jsonPrimitive throws when a field holds an
    // object or an array. Such a field is treated the same as a missing one.
    val category = runCatching { data["category_id"]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: return null
    // The arguments are positional and must stay in PotSummary's constructor order. Minor amounts
    // are read as text and parsed with toLongOrNull, so both 1250 and "1250" work, while "12.5"
    // becomes 0.
    return PotSummary(
        id,
        runCatching { data["name"]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: "Pot",
        category,
        runCatching { data["currency"]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: "SEK",
        runCatching { data["allocated_minor"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() }.getOrNull() ?: 0L,
        runCatching { data["spent_minor"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() }.getOrNull() ?: 0L,
        runCatching { data["remaining_minor"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() }.getOrNull() ?: 0L,
        runCatching { data["premium_extra"]?.jsonPrimitive?.booleanOrNull }.getOrNull() ?: false,
        runCatching { data["locked"]?.jsonPrimitive?.booleanOrNull }.getOrNull() ?: false,
        runCatching { data["premium_until"]?.jsonPrimitive?.contentOrNull }.getOrNull(),
        runCatching { data["lock_message"]?.jsonPrimitive?.contentOrNull }.getOrNull(),
    )
}

// Accepts an ISO instant or an offset date-time and formats it as a local date.
private fun proExpiryLabel(raw: String?): String? {
    // Instant.parse accepts only the UTC form ending in Z. Text that carries a numeric offset
    // fails there and is tried as an OffsetDateTime. Text that fails both parses yields null.
    if (raw.isNullOrBlank()) return null
    val instant = runCatching { Instant.parse(raw) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
        ?: return null
    // The date is taken in the device's time zone, so near midnight it can differ from the UTC
    // date. The month abbreviation follows the default locale.
    return instant.atZone(ZoneId.systemDefault())
        .toLocalDate()
        .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault()))
}

// Records without a label are skipped; unreadable fields fall back to defaults.
private fun RuntimeRecord.toPotHistory(): PotHistory? {
    // The label is the text shown under the trend chart. Values missing or not numeric count as
    // 0.0, and the currency defaults to SEK, which matters for reload's currency filter.
    val label = runCatching { data["label"]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: return null
    return PotHistory(
        label,
        runCatching { data["currency"]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: "SEK",
        runCatching { data["allocated_value"]?.jsonPrimitive?.doubleOrNull }.getOrNull() ?: 0.0,
        runCatching { data["spent_value"]?.jsonPrimitive?.doubleOrNull }.getOrNull() ?: 0.0,
    )
}
