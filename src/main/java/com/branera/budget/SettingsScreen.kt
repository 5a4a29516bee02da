/*
 * Shows the Settings tab: plan status, upgrade requests for admins, feedback, updates, PIN setup,
 * theme, sign-out and exit. The showPro state is shared with BudgetTabs, and while it is true this
 * composable shows the Pro pricing page in place of the settings list. On entry it loads the plan,
 * and it loads upgrade requests only when the plan says the user is an admin. A sign-out uses the
 * authenticated and unlocked states from BudgetRoot, and the exit dialog closes the activity.
 */
package com.branera.budget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.branera.budget.core.AppServices
import com.branera.budget.core.BudgetAuthRepository
import com.branera.budget.plan.BudgetPlan
import com.branera.budget.plan.BudgetPlanRepository
import com.branera.budget.product.BudgetPrice
import com.branera.budget.product.BudgetProductRepository
import com.branera.budget.product.BudgetUpgradeRequest
import com.branera.budget.security.PinStore
import com.branera.budget.theme.BudgetThemeState
import com.branera.budget.transactions.formatMoney
import com.branera.budget.updater.BudgetRelease
import com.branera.budget.updater.BudgetUpdateInstaller
import com.branera.budget.updater.BudgetUpdateRepository
import kotlinx.coroutines.launch

@Composable
internal fun SettingsScreen(
    activity: FragmentActivity,
    auth: BudgetAuthRepository,
    pinStore: PinStore,
    authenticated: MutableState<Boolean>,
    unlocked: MutableState<Boolean>,
    showPro: MutableState<Boolean>,
) {
    // Requests below run in this scope and stop when the settings tab leaves composition.
    val scope = rememberCoroutineScope()
    val planRepo = remember { BudgetPlanRepository(AppServices.supabase) }
    val productRepo = remember { BudgetProductRepository(AppServices.supabase) }
    val plan = remember { mutableStateOf<BudgetPlan?>(null) }
    val pricing = remember { mutableStateOf(emptyList<BudgetPrice>()) }
    val requests = remember { mutableStateOf(emptyList<BudgetUpgradeRequest>()) }
    val proMessage = remember { mutableStateOf<String?>(null) }
    val pin = remember { mutableStateOf("") }
    val pinMessage = remember { mutableStateOf<String?>(null) }
    val showExitConfirm = remember { mutableStateOf(false) }
    // Built once with its own state holders and installer, so update state outlives recompositions
    // of this screen.
    val updates = remember {
        SettingsUpdatesItem(
            scope, BudgetUpdateRepository(), mutableStateOf(null), mutableStateOf(false),
            mutableStateOf<BudgetRelease?>(null), BudgetUpdateInstaller(activity),
        )
    }
    val themeKey by BudgetThemeState.themeKey.collectAsState()
    // Upgrade requests load only for an admin plan, and a failed request list becomes an empty
    // one.
    LaunchedEffect(Unit) {
        val loaded = planRepo.load()
        plan.value = loaded
        if (loaded.isAdmin) requests.value = runCatching { productRepo.hubUpgradeRequests() }.getOrDefault(emptyList())
    }
    // Prices load each time showPro turns true, so a page opened from the plan dialog gets fresh
    // prices. A failed load leaves an empty list, and the Pro page then shows no prices.
    LaunchedEffect(showPro.value) {
        if (showPro.value) pricing.value = runCatching { productRepo.pricing() }.getOrDefault(emptyList())
    }
    if (showPro.value) {
        ProScreen(pricing.value, proMessage.value, onBack = { showPro.value = false; proMessage.value = null }) { price ->
            scope.launch {
                // The message shown is the server's reply on success, or the error text on
                // failure.
                proMessage.value = runCatching { productRepo.requestUpgrade(price.productKey).message }
                    .getOrElse { it.message ?: "Could not send the request" }
                // The plan is reloaded after each request, so the Plan card shows any change once
                // the user goes back.
                plan.value = planRepo.load()
            }
        }
        // The early return hides the settings list while the Pro page is open.
        return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text("Settings", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        }
        item {
            SettingsCard("Plan") {
                val current = plan.value
                Text(current?.let { planLabel(it) } ?: "Loading…")
                Button(onClick = { showPro.value = true }) { Text("Budget Pro") }
            }
        }
        // Only admins see this card, and an empty list shows "No requests yet."
        if (plan.value?.isAdmin == true) {
            item {
                SettingsCard("Upgrade requests") {
                    if (requests.value.isEmpty()) Text("No requests yet.")
                    requests.value.forEach { Text("${it.email ?: "?"} · ${it.productKey} · ${it.status}") }
                }
            }
        }
        item { FeedbackCard(productRepo) }
        item { with(updates) { Content() } }
        item {
            SettingsCard("PIN lock") {
                // The label says "New PIN" once a PIN exists.
                PinField(pin, if (pinStore.hasPin()) "New PIN" else "PIN")
                pinMessage.value?.let { Text(it) }
                // An exception from setPin shows its message in place of the success text. The
                // field is cleared either way.
                OutlinedButton(onClick = {
                    pinMessage.value = runCatching { pinStore.setPin(pin.value) }
                        .fold({ "PIN saved. Budget locks when it goes to the background." }, { it.message })
                    pin.value = ""
                }) { Text("Set PIN") }
            }
        }
        item {
            SettingsCard("Theme") {
                // The chip whose key matches the collected themeKey is selected; a tap stores the
                // new key through BudgetThemeState.
                BudgetThemeState.options.forEach { option ->
                    FilterChip(
                        selected = option.key == themeKey,
                        onClick = { BudgetThemeState.set(activity, option.key) },
                        label = { Text(option.label) },
                    )
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Passes BudgetRoot's states so the sign-out can send the user back to the sign-in
                // screen.
                OutlinedButton(onClick = { scope.launch { signOutAndReset(auth, authenticated, unlocked) } }) { Text("Sign out") }
                OutlinedButton(onClick = { showExitConfirm.value = true }) { Text("Exit") }
            }
        }
    }
    // Both buttons are separate composables: confirm closes the activity, cancel only hides this
    // dialog.
    if (showExitConfirm.value) {
        AlertDialog(
            onDismissRequest = { showExitConfirm.value = false },
            title = { Text("Exit Budget?") },
            confirmButton = { BudgetRootExitConfirmButton(activity) },
            dismissButton = { BudgetRootExitCancelButton(showExitConfirm) },
        )
    }
}

/**
 * The plan's label, with the days left for a trial or a timed Pro.
 */
private fun planLabel(plan: BudgetPlan): String {
    // The days show only when the plan is premium and premiumDaysRemaining is not null: with 5,
    // the text is "<label> · 5 days left".
    val days = plan.premiumDaysRemaining()
    return if (plan.isPremium && days != null) "${plan.label()} · $days days left" else plan.label()
}

/**
 * A titled card used for every section here and for each price on the Pro page.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * Lists one card for each price, with a request button that hands that price back to the caller;
 * the message line shows the result of the last request.
 */
@Composable
private fun ProScreen(prices: List<BudgetPrice>, message: String?, onBack: () -> Unit, onRequest: (BudgetPrice) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row {
                TextButton(onClick = onBack) { Text("Back") }
                Text("Budget Pro", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            }
        }
        message?.let { item { Text(it) } }
        prices.forEach { price ->
            item {
                SettingsCard(price.displayName) {
                    // priceMinor is widened to Long for formatMoney, and the billing period is
                    // shown as given.
                    Text("${formatMoney(price.priceMinor.toLong(), price.currency)} / ${price.billingPeriod}")
                    Button(onClick = { onRequest(price) }) { Text("Request ${price.displayName}") }
                }
            }
        }
    }
}

/**
 * The category and rating stay null until a chip is picked, and are sent that way. A successful
 * send clears only the text and keeps the chips; a failed one keeps everything and shows the
 * error.
 */
@Composable
private fun FeedbackCard(productRepo: BudgetProductRepository) {
    val scope = rememberCoroutineScope()
    val category = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf("") }
    val rating = remember { mutableStateOf<Int?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    SettingsCard("Feedback") {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("idea", "bug", "other").forEach { key ->
                FilterChip(selected = category.value == key, onClick = { category.value = key }, label = { Text(key) })
            }
        }
        OutlinedTextField(message.value, { message.value = it }, label = { Text("Your feedback") }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            (1..5).forEach { stars ->
                FilterChip(selected = rating.value == stars, onClick = { rating.value = stars }, label = { Text("$stars★") })
            }
        }
        status.value?.let { Text(it) }
        Button(onClick = {
            scope.launch {
                status.value = runCatching { productRepo.submitFeedback(category.value, message.value, rating.value) }
                    .fold({ message.value = ""; "Thanks for your feedback." }, { it.message ?: "Could not send feedback" })
            }
        }) { Text("Send feedback") }
    }
}
