package com.branera.budget.pots

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.branera.budget.plan.PlanLimitDialog
import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.runtimehost.RuntimeHostRepository
import com.branera.budget.transactions.BudgetAccount
import com.branera.budget.transactions.TransactionsRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PotHomeWidget(
    runtimeRepository: RuntimeHostRepository,
    transactionsRepository: TransactionsRepository,
    accounts: List<BudgetAccount>,
    showAmounts: Boolean,
    onOpenDetails: () -> Unit,
    onMoneyChanged: () -> Unit,
    onViewPlan: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var summaries by remember { mutableStateOf(emptyList<PotSummary>()) }
    var history by remember { mutableStateOf(emptyList<PotHistory>()) }
    var loading by remember { mutableStateOf(true) }
    var selected by remember { mutableStateOf<PotSummary?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var planLimit by remember { mutableStateOf<PlanLimitNotice?>(null) }
    val context = LocalContext.current
    // This private preferences file is also handed to PotHomeWidgetHistory, which receives the
    // same store along with chartStyle.
    val preferences = remember { context.getSharedPreferences("budget_pot_dashboard", Context.MODE_PRIVATE) }
    // An unknown or missing stored name falls back to PIE, so a stale preference value cannot
    // break the widget.
    var chartStyle by remember {
        mutableStateOf(preferences.getString("chart_style", PotChartStyle.PIE.name)
            ?.let { name -> runCatching { PotChartStyle.valueOf(name) }.getOrDefault(PotChartStyle.PIE) }
            ?: PotChartStyle.PIE)
    }
    fun reload() {
        scope.launch {
            loading = true
            // Failures are swallowed, and the previous summaries and history stay on screen. If
            // the summaries load but the history fails, the new summaries are shown next to the
            // old history. loading is cleared either way.
            runCatching {
                summaries = runtimeRepository.loadPotSummaries()
                history = runtimeRepository.loadPotHistory()
            }
            loading = false
        }
    }
    // Refreshes the pots every 30 seconds while the widget is shown.
    LaunchedEffect(Unit) {
        // reload() only launches a coroutine and returns at once, so the 30-second delay does not
        // wait for a load to finish. A load slower than that overlaps the next one. The loop ends
        // only when the widget leaves composition.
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
        // The progress bar appears only while there is nothing to show yet. Later periodic reloads
        // keep the existing tiles visible instead of flashing back to the spinner.
        if (loading && summaries.isEmpty()) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        else if (summaries.isEmpty()) Card(modifier = Modifier.fillMaxWidth(), onClick = onOpenDetails) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("No pots yet", fontWeight = FontWeight.Bold)
                Text("Open Spending pots to enter a total, set a duration and divide it.", style = MaterialTheme.typography.bodySmall)
            }
        }
        else {
            // Tiles are laid out two per row. For example, five pots give rows of 2, 2 and 1.
            summaries.chunked(2).forEach { rowItems ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    rowItems.forEach { summary ->
                        PotTile(
                            summary = summary,
                            showAmounts = showAmounts,
                            modifier = Modifier.weight(1f),
                            onLog = {
                                val matchingAccounts = accounts.filter { it.currency.equals(summary.currency, ignoreCase = true) }
                                when {
                                    // Order matters here. With no accounts at all, the general
                                    // message wins over the currency-specific one. The currency
                                    // match ignores case, the same as in the dialog's account
                                    // list.
                                    accounts.isEmpty() -> error = "Add an account before logging an expense."
                                    matchingAccounts.isEmpty() -> error = "Add a ${summary.currency} account to quick-add expenses to this pot."
                                    else -> selected = summary
                                }
                            },
                            onEdit = onOpenDetails,
                            onManage = onViewPlan
                        )
                    }
                    // A lone tile in the last row gets an equal-weight spacer so it keeps half
                    // width instead of stretching across the row.
                    if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            // This count uses the locked flag, while the tiles decide their locked look from
            // status.
            val lockedPots = summaries.count { it.locked }
            if (lockedPots > 0) Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Lock, contentDescription = null)
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(if (lockedPots == 1) "1 pot is locked" else "$lockedPots pots are locked", fontWeight = FontWeight.Bold)
                        Text("Nothing was deleted. Renew Pro to reactivate them, or open Manage to delete them.", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = onViewPlan) { Text("View plan") }
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                PotHomeWidgetHistory(showAmounts, preferences, chartStyle, summaries, history)
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
    selected?.let { summary ->
        val compatibleAccounts = accounts.filter { it.currency.equals(summary.currency, ignoreCase = true) }
        // The dialog is offered only accounts in the pot's currency. The save path resolves the
        // chosen id against the full account list.
        QuickPotExpenseDialog(
            summary = summary,
            accounts = compatibleAccounts,
            onDismiss = { selected = null },
            onSave = { label, amount, accountId ->
                scope.launch {
                    // If the id matches no account, the save quietly does nothing and the dialog
                    // stays open.
                    val account = accounts.firstOrNull { it.externalId == accountId } ?: return@launch
                    // Any earlier message is cleared before the attempt, so a stale error never
                    // sits beside a successful save.
                    error = null
                    // The dialog closes, the pots refresh and the caller is notified only after
                    // addPotExpense returns. On failure the dialog stays open with its entries
                    // intact.
                    runCatching {
                        transactionsRepository.addPotExpense(summary.potId, label, amount, account)
                        selected = null
                        reload()
                        onMoneyChanged()
                    }.onFailure {
                        // A plan-limit failure opens the plan dialog and also leaves the inline
                        // error text set.
                        if (it is PlanLimitException) planLimit = it.notice
                        error = it.localizedMessage ?: "The expense could not be logged."
                    }
                }
            }
        )
    }

    // Both buttons clear the notice first so the dialog does not reappear. View plan then
    // navigates.
    planLimit?.let { notice ->
        PlanLimitDialog(
            notice = notice,
            onDismiss = { planLimit = null },
            onViewPlan = { planLimit = null; onViewPlan() }
        )
    }
}

@Composable
private fun PotTile(
    summary: PotSummary,
    showAmounts: Boolean,
    modifier: Modifier,
    onLog: () -> Unit,
    onEdit: () -> Unit,
    onManage: () -> Unit
) {
    // Locked pots use the same colour at 55% alpha, so they read as inactive but remain tappable.
    val containerColor = if (summary.status == PotStatus.Locked) {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    // Tapping anywhere on the tile opens details. Only the + button logs an expense.
    Card(
        onClick = onEdit,
        modifier = modifier.widthIn(min = 154.dp),
        colors = CardDefaults.cardColors(
            containerColor = containerColor
        )
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            val rowVerticalAlignment = Alignment.CenterVertically
            Row(verticalAlignment = rowVerticalAlignment) {
                Text(
                    if (summary.status == PotStatus.Locked) "🔒" else "🍯",
                    style = MaterialTheme.typography.headlineSmall
                )
                Spacer(Modifier.weight(1f))
                FilledIconButton(onClick = onLog, modifier = Modifier.size(38.dp)) {
                    Icon(Icons.Default.Add, contentDescription = "Add expense to pot")
                }
            }
            Text(summary.label, fontWeight = FontWeight.Bold)
            Text(summary.subtitle, style = MaterialTheme.typography.bodySmall)
            Text(
                formatMoney(summary.remainingMicros, summary.currency, showAmounts),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.ExtraBold
            )
            // A locked pot shows a preserved-data label in place of the progress bar.
            if (summary.status == PotStatus.Locked) Text("Locked · data preserved", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
            else LinearProgressIndicator(progress = { summary.progress }, modifier = Modifier.fillMaxWidth())
            // The extra Manage button appears only on locked tiles and goes to the plan screen,
            // not to details.
            if (summary.status == PotStatus.Locked) {
                TextButton(onClick = onManage, modifier = Modifier.fillMaxWidth()) { Text("Manage", maxLines = 1) }
            }
        }
    }
}
@Composable
private fun QuickPotExpenseDialog(
    summary: PotSummary,
    accounts: List<BudgetAccount>,
    onDismiss: () -> Unit,
    onSave: (String, Long, String) -> Unit
) {
    // Fields are keyed by potId, so opening the dialog for a different pot starts empty rather
    // than carrying over the last entry.
    var label by remember(summary.potId) { mutableStateOf("") }
    var moneyEntry by remember(summary.potId) {
        mutableStateOf(TextFieldValue("", TextRange(0)))
    }
    var amount by remember(summary.potId) { mutableStateOf(0L) }
    // This defaults to the first compatible account, or to empty when there is none. Empty
    // accountId, like a zero amount, keeps Log disabled.
    var accountId by remember(summary.potId) { mutableStateOf(accounts.firstOrNull()?.externalId.orEmpty()) }
    var dropdown by remember { mutableStateOf(false) }
    // When this is null, the field shows "Select account".
    val selectedAccount = accounts.firstOrNull { it.externalId == accountId }
    // A quick amount is fed through the same mask as typed input, with decimal editing off.
    fun quickAmountCard(value: String) {
        val next = maskCurrencyInput(
            current = moneyEntry.text,
            incoming = value,
            currencyCode = summary.currency,
            editingDecimal = false
        )
        // The caret is placed at the end so further typing appends.
        moneyEntry = TextFieldValue(next, TextRange(next.length))
        // If the masked text does not parse, amount keeps its previous value rather than dropping
        // to zero.
        currencyMicrosOrNull(next, summary.currency)?.let { amount = it }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add to ${summary.label}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // When editing finishes, overflow protection is applied to the text and amount is
                // re-parsed from the result. This keeps the saved amount equal to what is
                // displayed.
                CalculatorStyleMoneyEntryField(
                    value = moneyEntry,
                    amountMicros = amount,
                    currencyCode = summary.currency,
                    onValueChange = {
                        moneyEntry = it
                        amount = parseMoney(it.text, summary.currency)
                    },
                    onQuickAmount = ::quickAmountCard,
                    onDecimal = {
                        moneyEntry = maskedDecimalMoneyInput(moneyEntry, summary.currency)
                    },
                    onValueChangeFinished = {
                        moneyEntry = calculatorMoneyValueChangeFinished(moneyEntry)
                            .applyCardBalanceOverflowProtection(summary.currency)
                        amount = parseMoney(moneyEntry.text, summary.currency)
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = label,
                    onValueChange = { label = it },
                    singleLine = true,
                    label = { Text("Description") },
                    modifier = Modifier.fillMaxWidth()
                )
                ExposedDropdownMenuBox(
                    expanded = dropdown,
                    onExpandedChange = { dropdown = !dropdown }
                ) {
                    OutlinedTextField(
                        value = selectedAccount?.name ?: "Select account",
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Payment account") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = dropdown) },
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth()
                    )
                    ExposedDropdownMenu(
                        expanded = dropdown,
                        onDismissRequest = { dropdown = false }
                    ) {
                        accounts.forEach { account ->
                            DropdownMenuItem(
                                text = { Text(account.name) },
                                onClick = {
                                    accountId = account.externalId
                                    dropdown = false
                                }
                            )
                        }
                    }
                }
                Text(
                    "The payment is shared into ${summary.name}, reduces that account's balance, and adds to the pot's spent total. It is stored locally, including your chosen description.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onSave(label, amount, accountId) },
                enabled = amount > 0 && accountId.isNotBlank()
            ) { Text("Log") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
