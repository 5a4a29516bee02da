/*
 * Builds a money summary in a display currency the user picks, plus a separate currency converter.
 * InsightsScreen loads accounts and transactions through TransactionsRepository and passes them to
 * buildSnapshot. buildSnapshot converts each amount it uses through FxRepository and totals the
 * balance, this month's income and spending, six monthly pairs and spending per category. The
 * resulting InsightSnapshot feeds the metric cards, the SixMonthBars chart and the CategoryRow
 * list. Changing the display currency saves it in UiPrivacyPreferences and rebuilds from the data
 * already loaded, without reloading; hideAmounts masks money text and collapses bar and progress
 * lengths to zero.
 */
package com.branera.budget.insights

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.branera.budget.core.AppServices
import com.branera.budget.fx.FxRepository
import com.branera.budget.privacy.UiPrivacyPreferences
import com.branera.budget.transactions.TransactionData
import com.branera.budget.transactions.TransactionsRepository
import com.branera.budget.transactions.formatMoney
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlin.math.round
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun InsightsScreen(hideAmounts: Boolean) {
    val context = LocalContext.current
    // Remembered so one preferences object lives across recompositions; it is read once for the
    // starting display currency and written whenever that currency changes.
    val uiPreferences = remember { UiPrivacyPreferences(context) }
    val scope = rememberCoroutineScope()
    val transactionsRepository = remember { TransactionsRepository(AppServices.supabase) }
    val fx = remember { FxRepository() }

    // The last loaded data is kept so a currency change can rebuild the snapshot without another
    // repository load.
    var data by remember { mutableStateOf(TransactionData()) }
    var displayCurrency by remember { mutableStateOf(uiPreferences.displayCurrency) }
    var snapshot by remember { mutableStateOf<InsightSnapshot?>(null) }
    // Starts true so the spinner shows, not an empty screen, until the first refresh finishes.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Reloads, then rebuilds. A failure in either step leaves the earlier snapshot in place and
    // stores the message. If only the build fails, data already holds the new load. busy is
    // cleared whether or not the block succeeded.
    fun refresh() {
        scope.launch {
            busy = true
            error = null
            runCatching {
                data = transactionsRepository.load()
                snapshot = buildSnapshot(data, displayCurrency, fx)
            }.onFailure { error = it.message ?: "Could not build insights" }
            busy = false
        }
    }

    // The Unit key runs this once, when the screen enters composition.
    LaunchedEffect(Unit) { refresh() }
    // Keyed on the currency, so it runs at first composition and after each change, and a change
    // cancels a rebuild still in progress. While nothing is loaded the guard skips the rebuild and
    // only the preference is saved; refresh then builds with whatever currency is current when it
    // runs.
    LaunchedEffect(displayCurrency) {
        uiPreferences.displayCurrency = displayCurrency
        if (data.accounts.isNotEmpty() || data.transactions.isNotEmpty()) {
            busy = true
            error = null
            runCatching { snapshot = buildSnapshot(data, displayCurrency, fx) }
                .onFailure {
                    // A newer currency cancels this rebuild; its own rebuild shows the result.
                    if (it is CancellationException) throw it
                    error = it.message ?: "Could not convert currencies"
                }
            busy = false
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Insights", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    Text("Local calculations with live reference FX")
                }
                // Disabled while busy, so the button cannot start a second refresh during a load
                // or rebuild.
                OutlinedIconButton(onClick = ::refresh, enabled = !busy) {
                    Text("↻")
                }
            }
        }
        item {
            CurrencyPicker("Display currency", displayCurrency) { currency ->
                displayCurrency = currency
            }
        }
        // While busy, the spinner replaces all snapshot content, including a snapshot from before.
        if (busy) {
            item {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        } else {
            // snapshot stays null until the first build succeeds, so an early failure shows only
            // the error text.
            snapshot?.let { current ->
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        InsightMetric(
                            "Balance",
                            moneyOrHidden(current.balanceMinor, current.displayCurrency, hideAmounts),
                            Modifier.weight(1f),
                        )
                        InsightMetric(
                            "Income",
                            moneyOrHidden(current.thisMonthIncomeMinor, current.displayCurrency, hideAmounts),
                            Modifier.weight(1f),
                        )
                        InsightMetric(
                            "Spent",
                            moneyOrHidden(current.thisMonthExpenseMinor, current.displayCurrency, hideAmounts),
                            Modifier.weight(1f),
                        )
                    }
                }
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text("Last six months", fontWeight = FontWeight.Bold)
                            SixMonthBars(current.recentMonths, hideAmounts)
                        }
                    }
                }
                item {
                    Text(
                        "Spending by category",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
                if (current.categories.isEmpty()) {
                    item { Text("No expenses this month") }
                } else {
                    // Names work as stable keys because the category totals are built in a map
                    // keyed by name, so they are unique.
                    items(current.categories, key = { it.name }) { category ->
                        CategoryRow(category, current.thisMonthExpenseMinor, current.displayCurrency, hideAmounts)
                    }
                }
            }
        }
        // Shown below any content; each new refresh or rebuild clears it when it starts.
        error?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error) }
        }
        // The converter is always shown, whatever the busy or error state, and shares the screen's
        // FxRepository.
        item { CurrencyConverterCard(fx) }
    }
}

/**
 * Converts and totals everything in one pass per section. A transaction can be converted up to
 * three times: once for the balance, once for this month and once for its bar month. Only the
 * first use of each source currency fetches a rate. Any failure from fx.rate leaves this function
 * and is handled by the caller's runCatching.
 */
private suspend fun buildSnapshot(data: TransactionData, displayCurrency: String, fx: FxRepository): InsightSnapshot {
    // Local to one build, so every rebuild fetches fresh rates, once per source currency that is
    // not the display currency.
    val cache = mutableMapOf<String, Double>()
    // Rates are cached per source currency; a cached rate that is not positive is fetched again.
    suspend fun convert(minor: Long, currency: String): Long {
        if (currency == displayCurrency) {
            return minor
        }
        var rate = cache.getOrPut(currency) { 0.0 }
        if (!(rate > 0.0)) {
            rate = fx.rate(currency, displayCurrency)
            cache[currency] = rate
        }
        // Rounds to the nearest whole minor unit, with ties going to the even integer: 12345 at a
        // rate of 0.0912 gives 1125.864, stored as 1126.
        return round(minor * rate).toLong()
    }

    // Opening balances of all accounts are summed after conversion into the display currency.
    var openingBalance = 0L
    data.accounts.forEach { account ->
        openingBalance += convert(account.openingBalanceMinor, account.currency)
    }

    var income = 0L
    var expenses = 0L
    data.transactions.forEach { transaction ->
        val converted = convert(transaction.amountMinor, transaction.currency)
        // Only the exact, case-sensitive types "income" and "expense" count; any other type adds
        // nothing to the balance.
        when (transaction.transactionType) {
            "income" -> income += converted
            "expense" -> expenses += converted
        }
    }

    // Uses the device clock and default time zone to decide the current month.
    val now = YearMonth.now()
    var thisMonthIncome = 0L
    var thisMonthExpenses = 0L
    val categoryTotals = mutableMapOf<String, Long>()
    data.transactions.forEach { transaction ->
        val month = runCatching { YearMonth.from(LocalDate.parse(transaction.transactionDate)) }.getOrNull()
        if (month == now) {
            val converted = convert(transaction.amountMinor, transaction.currency)
            when (transaction.transactionType) {
                "income" -> thisMonthIncome += converted
                "expense" -> {
                    thisMonthExpenses += converted
                    // Linear search over categories for each expense. A categoryId with no match
                    // falls under "Uncategorized", and categories that share a name merge into one
                    // total.
                    val name = data.categories.firstOrNull { it.id == transaction.categoryId }?.name ?: "Uncategorized"
                    categoryTotals[name] = (categoryTotals[name] ?: 0L) + converted
                }
            }
        }
    }

    // The list runs from five months back to the current month, so index 0 is the oldest and the
    // last point equals this month's income and expense totals.
    val recentMonths = (5 downTo 0).map { now.minusMonths(it.toLong()) }.map { month ->
        var monthIncome = 0L
        var monthExpenses = 0L
        data.transactions.forEach { transaction ->
            val txMonth = runCatching { YearMonth.from(LocalDate.parse(transaction.transactionDate)) }.getOrNull()
            if (txMonth == month) {
                val converted = convert(transaction.amountMinor, transaction.currency)
                when (transaction.transactionType) {
                    "income" -> monthIncome += converted
                    "expense" -> monthExpenses += converted
                }
            }
        }
        MonthPoint(month, monthIncome, monthExpenses)
    }

    // Largest spending first. sortedByDescending is stable, so equal totals keep the order in
    // which the category first appeared.
    val categories = categoryTotals.entries
        .sortedByDescending { it.value }
        .map { CategoryPoint(it.key, it.value) }

    return InsightSnapshot(
        displayCurrency = displayCurrency,
        balanceMinor = openingBalance + income - expenses,
        thisMonthIncomeMinor = thisMonthIncome,
        thisMonthExpenseMinor = thisMonthExpenses,
        recentMonths = recentMonths,
        categories = categories,
    )
}

@Composable
internal fun InsightMetric(title: String, value: String, modifier: Modifier = Modifier) {
    Card(modifier) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.labelMedium)
            Text(value, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun SixMonthBars(items: List<MonthPoint>, hideAmounts: Boolean) {
    val income = MaterialTheme.colorScheme.primary
    val expense = MaterialTheme.colorScheme.error
    // One scale for all bars, so the largest income or expense bar reaches 86% of the canvas
    // height. The floor of 1 avoids dividing by zero when the list is empty or every total is
    // zero. Example: income 500 and expense 200 with a maximum of 500 draw bars at 0.86 and 0.344
    // of the height.
    val maxValue = (items.maxOfOrNull { maxOf(it.income, it.expense) } ?: 1L).coerceAtLeast(1L)
    Canvas(Modifier.fillMaxWidth().height(170.dp)) {
        // coerceAtLeast(1) keeps the division defined for an empty list, in which case nothing
        // past the baseline is drawn.
        val groupWidth = size.width / items.size.coerceAtLeast(1)
        val barWidth = groupWidth * 0.28f
        val baseline = size.height - 4.dp.toPx()
        drawLine(Color.Gray, Offset(0f, baseline), Offset(size.width, baseline), 1.dp.toPx())
        items.forEachIndexed { index, item ->
            val center = index * groupWidth + groupWidth / 2f
            val incomeHeight = if (hideAmounts) 0f else (item.income.toFloat() / maxValue) * (size.height * 0.86f)
            val expenseHeight = if (hideAmounts) 0f else (item.expense.toFloat() / maxValue) * (size.height * 0.86f)
            drawRoundRect(
                color = income,
                topLeft = Offset(center - barWidth - 2.dp.toPx(), baseline - incomeHeight),
                size = Size(barWidth, incomeHeight),
                cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
            )
            drawRoundRect(
                color = expense,
                topLeft = Offset(center + 2.dp.toPx(), baseline - expenseHeight),
                size = Size(barWidth, expenseHeight),
                cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
            )
        }
    }
}

@Composable
private fun CategoryRow(category: CategoryPoint, total: Long, currency: String, hideAmounts: Boolean) {
    // Share of this month's total spending, clamped to 0..1. A total of zero or less gives 0.
    // Example: 300 of 1200 gives 0.25, shown as "25% of spending".
    val fraction = if (total <= 0) 0f else (category.amount.toFloat() / total).coerceIn(0f, 1f)
    Card(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Text(category.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Text(moneyOrHidden(category.amount, currency, hideAmounts), fontWeight = FontWeight.Bold)
            }
            // The bar is emptied rather than removed when hidden, so the row keeps its height.
            LinearProgressIndicator(progress = { if (hideAmounts) 0f else fraction }, modifier = Modifier.fillMaxWidth())
            if (!hideAmounts) {
                Text(
                    "%.0f%% of spending".format(Locale.getDefault(), fraction * 100f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun CurrencyConverterCard(fx: FxRepository) {
    val scope = rememberCoroutineScope()
    // Converter inputs live only in remembered state and reset when the card leaves composition.
    var amount by remember { mutableStateOf("100") }
    var from by remember { mutableStateOf("SEK") }
    var to by remember { mutableStateOf("EUR") }
    var result by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    Card(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Currency converter", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("Live market reference rate")
            OutlinedTextField(
                value = amount,
                onValueChange = { input -> amount = input.filter { it.isDigit() || it == '.' || it == ',' }.take(18) },
                label = { Text("Amount") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.weight(1f)) { CurrencyPicker("From", from) { from = it } }
                Box(modifier = Modifier.weight(1f)) { CurrencyPicker("To", to) { to = it } }
            }
            Button(
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    scope.launch {
                        busy = true
                        runCatching {
                            val value = amount.replace(",", ".").toDouble()
                            val rate = fx.rate(from, to)
                            // Formatted with the default locale, so the output may use a comma as
                            // its decimal separator even when the input used a dot.
                            String.format(Locale.getDefault(), "%.2f %s = %.2f %s", value, from, value * rate, to)
                        }.onSuccess { result = it }
                            .onFailure { result = it.message ?: "Could not fetch conversion" }
                        // Cleared after success or failure, so the button is enabled again and
                        // shows "Convert".
                        busy = false
                    }
                },
            ) {
                if (busy) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                else Text("Convert")
            }
            result?.let { Text(it, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Each picker keeps its own open state. Picking a currency calls onSelected and then closes the
 * menu; picking the current one still calls onSelected with an unchanged value.
 */
@Composable
private fun CurrencyPicker(label: String, selected: String, onSelected: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$label: $selected")
        }
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            SUPPORTED_CURRENCIES.forEach { currency ->
                DropdownMenuItem(
                    text = { Text(currency) },
                    onClick = { onSelected(currency); expanded = false },
                )
            }
        }
    }
}

/**
 * When masked, the currency code is still shown; unmasked text comes from formatMoney.
 */
private fun moneyOrHidden(minor: Long, currency: String, hideAmounts: Boolean): String =
    if (hideAmounts) "•••• $currency" else formatMoney(minor, currency)

/**
 * The order of this list is the order of entries in every currency dropdown.
 */
private val SUPPORTED_CURRENCIES = listOf("SEK", "DKK", "EUR", "USD", "NOK", "GBP", "CHF", "PLN", "CZK", "JPY", "CAD", "AUD")
