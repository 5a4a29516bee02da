/*
 * Composes the whole app: while the saved session is restored it shows a spinner, then the sign-in
 * form, then the PIN lock when a PIN is set and the app is locked, and only then the five-tab
 * shell. BudgetTabs owns the state the tabs share: loaded transaction data, the busy and error
 * flags, the hide-amounts switch, the transaction draft and the plan-limit notice. It passes these
 * down as MutableState handles, so a child screen writes to them and every tab sees the change.
 * Opening a runtime screen replaces the whole tab shell until its back action clears it. The Money
 * tab edits accounts and categories through dialogs that save through the repository and then
 * reload all data.
 */
package com.branera.budget

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.branera.budget.core.AppServices
import com.branera.budget.core.BudgetAuthRepository
import com.branera.budget.insights.InsightsScreen
import com.branera.budget.plan.PlanLimitDialog
import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.privacy.UiPrivacyPreferences
import com.branera.budget.privacy.privacyPolicy
import com.branera.budget.runtimehost.RuntimeBundle
import com.branera.budget.runtimehost.RuntimeDeepLinkBus
import com.branera.budget.runtimehost.RuntimeHostRepository
import com.branera.budget.runtimehost.RuntimeManifest
import com.branera.budget.runtimehost.RuntimeScreenHost
import com.branera.budget.security.PinStore
import com.branera.budget.transactions.BudgetAccount
import com.branera.budget.transactions.BudgetCategory
import com.branera.budget.transactions.TransactionData
import com.branera.budget.transactions.TransactionDraft
import com.branera.budget.transactions.TransactionsRepository
import com.branera.budget.transactions.TransactionsScreen
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The app: restores the session, then shows sign-in, the PIN lock or the five tabs.
 * backgroundEpoch grows each time the activity stops, which locks the app again when a PIN is set.
 */
@Composable
fun BudgetRoot(activity: FragmentActivity, backgroundEpoch: Int) {
    // Taken from the shared AppServices holder rather than remembered here, so every screen below
    // uses the same auth repository.
    val auth = AppServices.auth
    val pinStore = remember { PinStore(activity) }
    val restoring = remember { mutableStateOf(true) }
    val authenticated = remember { mutableStateOf(false) }
    // Starts unlocked only when no PIN is stored, so a user with a PIN meets the lock on the first
    // launch as well as after backgrounding.
    val unlocked = remember { mutableStateOf(!pinStore.hasPin()) }
    // Runs once when BudgetRoot enters composition; the spinner stays up until restore returns,
    // and authenticated takes whatever restore reports.
    LaunchedEffect(Unit) {
        authenticated.value = auth.restore()
        restoring.value = false
    }
    // backgroundEpoch is 0 on the first composition and is skipped then, since unlocked already
    // starts false when a PIN exists. Each later value locks again: going from 0 to 1 with a PIN
    // set sets unlocked to false, and the PIN screen replaces the tabs.
    LaunchedEffect(backgroundEpoch) {
        if (backgroundEpoch > 0 && pinStore.hasPin()) unlocked.value = false
    }
    // The order of the branches matters: restore is checked first so the sign-in form never
    // flashes before the session is known, and sign-in comes before the PIN so the lock only
    // guards a signed-in user.
    Surface(Modifier.fillMaxSize()) { when {
        restoring.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        !authenticated.value -> AuthScreen(auth, authenticated)
        // hasPin is read again here, so if no PIN is stored the tabs show even when unlocked is
        // false.
        !unlocked.value && pinStore.hasPin() -> PinLockScreen(pinStore, unlocked)
        else -> BudgetTabs(activity, auth, pinStore, authenticated, unlocked)
    } }
}

/**
 * Holds the form's fields, mode, message and busy flag; the sign-in and create-account work runs
 * in coroutines that receive the authenticated state.
 */
@Composable
private fun AuthScreen(auth: BudgetAuthRepository, authenticated: MutableState<Boolean>) {
    // This scope is cancelled when the sign-in screen leaves composition, which also cancels any
    // request still running in it.
    val scope = rememberCoroutineScope()
    val createMode = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A single-item LazyColumn, so the whole form scrolls as one block on small screens.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(24.dp)) {
        item {
            // The first two arguments are the actions, each launched in this screen's scope; the
            // state holders follow positionally after them.
            AuthScreenItem(
                onCreate = { e, p, n, done -> scope.launch { createAccountAndFinish(auth, e, p, n, done, authenticated) } },
                onSignIn = { e, p, done -> scope.launch { budgetRootSignIn(auth, e, p, done, authenticated) } },
                createMode, name, email, password, message, busy,
            )
        }
    }
}

@Composable
private fun PinLockScreen(pinStore: PinStore, unlocked: MutableState<Boolean>) {
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Budget is locked", style = MaterialTheme.typography.headlineSmall)
        PinField(pin)
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // A correct PIN sets unlocked, and BudgetRoot then shows the tabs; a wrong one shows the
        // error. The field is cleared in both cases, so every attempt starts empty.
        Button(onClick = {
            if (pinStore.verify(pin.value)) unlocked.value = true else error.value = "Wrong PIN"
            pin.value = ""
        }, modifier = Modifier.fillMaxWidth()) { Text("Unlock") }
    }
}

/**
 * Shared by the lock screen, the reveal dialog and the PIN card in Settings. It masks input and
 * asks for a numeric keyboard, but limits neither length nor characters.
 */
@Composable
internal fun PinField(pin: MutableState<String>, label: String = "PIN") {
    OutlinedTextField(
        pin.value,
        { pin.value = it },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
    )
}

/**
 * Loads the data once, keeps the shared state, and either shows an opened runtime screen or the
 * scaffold with a bottom bar and the selected tab. Because sign-out makes BudgetRoot drop this
 * composable, everything remembered here is built again for the next user.
 */
@Composable
private fun BudgetTabs(
    activity: FragmentActivity,
    auth: BudgetAuthRepository,
    pinStore: PinStore,
    authenticated: MutableState<Boolean>,
    unlocked: MutableState<Boolean>,
) {
    val scope = rememberCoroutineScope()
    val tab = remember { mutableStateOf(MainTab.HOME) }
    // Both repositories are remembered, so they are built once per stay in composition.
    val repo = remember { TransactionsRepository(AppServices.supabase) }
    // The user id is read once, when this is first composed.
    val runtimeRepository = remember { RuntimeHostRepository(activity, AppServices.supabase, auth.currentUserId().orEmpty()) }
    val data = remember { mutableStateOf(TransactionData()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val potsError = remember { mutableStateOf<String?>(null) }
    // Starts from the cached bundle, so runtime items and the privacy policy are there before the
    // refresh returns.
    val bundle = remember { mutableStateOf(runtimeRepository.cached()) }
    val openRuntime = remember { mutableStateOf<RuntimeManifest?>(null) }
    val planLimit = remember { mutableStateOf<PlanLimitNotice?>(null) }
    val editor = remember { mutableStateOf<TransactionDraft?>(null) }
    val showPro = remember { mutableStateOf(false) }
    val preferences = remember { UiPrivacyPreferences(activity) }
    val hideAmounts = remember { mutableStateOf(preferences.hideAmounts) }
    val revealEpoch = remember { mutableIntStateOf(0) }
    val askRevealPin = remember { mutableStateOf(false) }
    // Read again on every recomposition, so a refreshed bundle changes the reveal timeout and PIN
    // rules at once.
    val policy = bundle.value.privacyPolicy()

    // First load of accounts, categories and transactions; it sets busy and error while it runs.
    LaunchedEffect(Unit) {
        refreshDashboard(scope, busy, error, repo, data)
    }
    // The bundle's category choices are the user's categories, so it reloads when they change.
    LaunchedEffect(data.value.categories) { bundle.value = runtimeRepository.refresh() }
    // A link such as budget://runtime/<manifest_key> opens that runtime screen once the bundle
    // holds the manifest.
    val link by RuntimeDeepLinkBus.uri.collectAsState()
    LaunchedEffect(link, bundle.value) {
        val key = link?.let { Uri.parse(it).lastPathSegment } ?: return@LaunchedEffect
        bundle.value.manifests.firstOrNull { it.manifestKey == key }?.let {
            openRuntime.value = it
            // The link is cleared only after a match, so a link that arrives before its manifest
            // is not lost.
            RuntimeDeepLinkBus.clear()
        }
    }
    // Keeps the on-screen flag and the stored preference in step. Showing amounts also bumps
    // revealEpoch, which starts the auto-hide timer again.
    fun setHidden(hidden: Boolean) {
        hideAmounts.value = hidden
        preferences.hideAmounts = hidden
        if (!hidden) revealEpoch.intValue += 1
    }
    // Amounts revealed by the toggle hide again after the policy's timeout.
    LaunchedEffect(revealEpoch.intValue) {
        // 0 is the starting value, so the app does not start a timer, or hide amounts, on launch.
        if (revealEpoch.intValue == 0) return@LaunchedEffect
        // A new revealEpoch cancels the running delay and starts a fresh one: with a 30-second
        // timeout, each reveal hides the amounts again 30000 ms later. Hiding by hand does not
        // stop the timer; it only sets hidden again.
        delay(policy.revealTimeoutSeconds * 1000L)
        setHidden(true)
    }
    // Only showing amounts can ask for the PIN, and only when the policy asks for it and a PIN is
    // stored; hiding is always immediate.
    val onToggleHideAmounts = {
        if (hideAmounts.value && policy.requirePinToReveal && pinStore.hasPin()) askRevealPin.value = true
        else setHidden(!hideAmounts.value)
    }
    // Clears any plan notice, switches to Settings and raises showPro, which SettingsScreen reads
    // to open the Pro page.
    val openPro = { planLimit.value = null; tab.value = MainTab.SETTINGS; showPro.value = true }

    // Both dialogs are composed before the runtime check, so they also appear over an open runtime
    // screen.
    planLimit.value?.let { PlanLimitDialog(it, onDismiss = { planLimit.value = null }, onViewPro = openPro) }
    // The dialog closes in both cases; amounts are shown only when the PIN was right.
    if (askRevealPin.value) RevealPinDialog(pinStore, onDone = { ok -> askRevealPin.value = false; if (ok) setHidden(false) })

    // An open runtime screen takes the whole window: the early return skips the scaffold and its
    // bottom bar.
    val runtimeManifest = openRuntime.value
    if (runtimeManifest != null) {
        // Going back clears the runtime screen and reloads the dashboard data; the plan action
        // closes it and opens the Pro page.
        RuntimeScreenHost(runtimeManifest, runtimeRepository, onBack = {
            openRuntime.value = null
            refreshDashboard(scope, busy, error, repo, data)
        }, onPlanAction = { openRuntime.value = null; openPro() })
        return
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The bottom bar follows the enum's order, and each label comes from the
                // constant's name, so HOME becomes "Home".
                MainTab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = tab.value == entry,
                        onClick = { tab.value = entry },
                        icon = { Icon(tabIcon(entry), contentDescription = null) },
                        label = { Text(entry.name.lowercase().replaceFirstChar { it.uppercase() }) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab.value) {
                // Pot amounts are hidden only when amounts are hidden and the policy does not keep
                // pots visible.
                MainTab.HOME -> HomeScreen(
                    scope, repo, runtimeRepository, bundle.value, data, busy, error, potsError, hideAmounts.value,
                    hideAmounts.value && !policy.potsAlwaysVisible, onToggleHideAmounts,
                    onOpenAccounts = { tab.value = MainTab.MONEY },
                    onQuickAdd = { type ->
                        val account = data.value.accounts.firstOrNull()
                        if (account != null) {
                            // An empty draft dated today in ISO form, of the type the button asked
                            // for; TransactionsScreen reads it through editor.
                            editor.value = TransactionDraft(
                                accountId = account.id, transactionType = type, amountText = "", merchant = "", note = "",
                                transactionDate = LocalDate.now().toString(), categoryId = null,
                            )
                        }
                        tab.value = MainTab.TRANSACTIONS
                    },
                    onOpenRuntime = { openRuntime.value = it },
                    onViewPlan = openPro,
                )
                // The trailing lambda brings the user back to Home.
                MainTab.TRANSACTIONS -> TransactionsScreen(repo, data, hideAmounts.value, editor, planLimit) { tab.value = MainTab.HOME }
                MainTab.INSIGHTS -> InsightsScreen(hideAmounts.value)
                MainTab.MONEY -> MoneyScreen(repo, data, hideAmounts.value, planLimit)
                MainTab.SETTINGS -> SettingsScreen(activity, auth, pinStore, authenticated, unlocked, showPro)
            }
        }
    }
}

/**
 * An exhaustive when, so a new MainTab constant will not compile until it has an icon here.
 */
private fun tabIcon(tab: MainTab) = when (tab) {
    MainTab.HOME -> Icons.Filled.Home
    MainTab.TRANSACTIONS -> Icons.Filled.ReceiptLong
    MainTab.INSIGHTS -> Icons.Filled.Insights
    MainTab.MONEY -> Icons.Filled.AccountBalanceWallet
    MainTab.SETTINGS -> Icons.Filled.Settings
}

/**
 * A wrong PIN keeps the dialog open with an error. Unlike the lock screen, it leaves the typed PIN
 * in the field.
 */
@Composable
private fun RevealPinDialog(pinStore: PinStore, onDone: (Boolean) -> Unit) {
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { onDone(false) },
        title = { Text("Enter PIN to show amounts") },
        text = {
            Column {
                PinField(pin)
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { if (pinStore.verify(pin.value)) onDone(true) else error.value = "Wrong PIN" }) { Text("Show") }
        },
        dismissButton = { TextButton(onClick = { onDone(false) }) { Text("Cancel") } },
    )
}

/**
 * Builds the dashboard list from the shared data: header, errors, totals, monthly figures for each
 * currency, quick add, pots, runtime entries and one card for each account.
 */
@Composable
private fun HomeScreen(
    scope: CoroutineScope,
    repo: TransactionsRepository,
    runtimeRepository: RuntimeHostRepository,
    bundle: RuntimeBundle,
    data: MutableState<TransactionData>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    potsError: MutableState<String?>,
    hideAmounts: Boolean,
    hidePotAmounts: Boolean,
    onToggleHideAmounts: () -> Unit,
    onOpenAccounts: () -> Unit,
    onQuickAdd: (String) -> Unit,
    onOpenRuntime: (RuntimeManifest) -> Unit,
    onViewPlan: () -> Unit,
) {
    val accounts = data.value.accounts
    // One entry for each currency, in the order the accounts first use them.
    val currencies = accounts.map { it.currency }.distinct()
    // The first seven characters of today's ISO date are the year and month, so a transaction
    // belongs to this month when its date string starts with them.
    val month = LocalDate.now().toString().take(7)
    val monthTransactions = data.value.transactions.filter { it.transactionDate.startsWith(month) }
    // The pots card appears only when the bundle holds a manifest with the key "spending_pots".
    val potsManifest = bundle.manifests.firstOrNull { it.manifestKey == "spending_pots" }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { with(DashboardHeaderItem(onToggleHideAmounts, scope, repo, hideAmounts, busy, error, data)) { invoke() } }
        // The general error and the pots error show as separate lines; the general one uses an
        // empty string for none, so blank messages are dropped.
        listOfNotNull(error.value, potsError.value).filter { it.isNotBlank() }.forEach { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error) }
        }
        item { DashboardCard(currencies, hideAmounts, data)(this) }
        // With no accounts, the monthly figures still show once, for "SEK".
        currencies.ifEmpty { listOf("SEK") }.forEach { currency ->
            item { DashboardMetrics(monthTransactions, currency, hideAmounts)(this) }
        }
        item { DashboardQuickAddItem(onOpenAccounts, onQuickAdd)(this) }
        if (potsManifest != null) {
            item { DashboardPotsItem(runtimeRepository, repo, hidePotAmounts, onOpenRuntime, potsManifest, scope, onViewPlan, data, busy, potsError)(this) }
        }
        item { with(DashboardRuntimeItem(bundle, onOpenRuntime)) { invoke() } }
        // The item classes are called through their own type: the Compose compiler gives them no
        // erased Function bridge, so they can't be handed over as plain lambdas.
        val accountCard = DashboardAccountCard(accounts, onOpenAccounts, data, hideAmounts)
        // Account ids are the keys, so each card keeps its item state when the list reloads or
        // reorders.
        items(
            accounts.size,
            key = DashboardAccountsKey({ it.id }, accounts),
            contentType = DashboardAccountsContentType(DashboardAccountsDefaultContentType, accounts),
        ) { accountCard(this, it) }
    }
}

/**
 * Manages accounts and categories. One message state does two jobs: it shows success text or the
 * last failure in the list and in the open dialog. Saves run in this screen's scope and reload all
 * data when they succeed.
 */
@Composable
private fun MoneyScreen(
    repo: TransactionsRepository,
    data: MutableState<TransactionData>,
    hideAmounts: Boolean,
    planLimit: MutableState<PlanLimitNotice?>,
) {
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    val editAccount = remember { mutableStateOf<BudgetAccount?>(null) }
    val showAccountDialog = remember { mutableStateOf(false) }
    val editCategory = remember { mutableStateOf<BudgetCategory?>(null) }
    val showCategoryDialog = remember { mutableStateOf(false) }
    // Reloads on entry with an empty message, so a successful load clears any earlier text.
    LaunchedEffect(Unit) { reloadAfterMutation(repo, data, message, "") }
    val accounts = data.value.accounts
    val categories = data.value.categories
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Accounts", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(onClick = { message.value = ""; showAccountDialog.value = true }) { Text("Add account") }
            }
        }
        if (message.value.isNotBlank()) item { Text(message.value) }
        val accountItems = AccountItemsContent(accounts, data, hideAmounts, editAccount)
        // The key lambda casts each item to BudgetAccount before it takes its id.
        items(
            accounts.size,
            key = AccountItemsKey({ (it as BudgetAccount).id }, accounts),
            contentType = AccountItemsContentType(AccountItemsDefaultContentType, accounts),
        ) { accountItems(this, it) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Categories", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(onClick = { message.value = ""; showCategoryDialog.value = true }) { Text("Add category") }
            }
        }
        val categoryItems = CategoryItemsContent(categories, editCategory)
        items(
            categories.size,
            key = CategoryItemsKey({ (it as BudgetCategory).id }, categories),
            contentType = CategoryItemsContentType(CategoryItemsDefaultContentType, categories),
        ) { categoryItems(this, it) }
    }
    val account = editAccount.value
    // The same dialog serves adding, raised by the flag, and editing, raised by a non-null
    // account. The account captured here decides which repository call runs.
    if (showAccountDialog.value || account != null) {
        AccountDialog(account, message.value, onDismiss = { showAccountDialog.value = false; editAccount.value = null }) { name, type, currency, opening ->
            scope.launch {
                // On success the dialog closes and the data reloads with "Account saved." On
                // failure the dialog stays open: a plan-limit refusal opens the plan dialog, and
                // any other error shows in the dialog through message.
                runCatching {
                    if (account == null) repo.addAccount(name, type, currency, opening)
                    else repo.updateAccount(account.id, name, type, currency, opening)
                }.onSuccess {
                    showAccountDialog.value = false
                    editAccount.value = null
                    reloadAfterMutation(repo, data, message, "Account saved.")
                }.onFailure { handleMutationFailure(planLimit, message, it, "Could not save account") }
            }
        }
    }
    val category = editCategory.value
    if (showCategoryDialog.value || category != null) {
        CategoryDialog(category, message.value, onDismiss = { showCategoryDialog.value = false; editCategory.value = null }) { name, kind ->
            scope.launch {
                // A null category means the dialog was opened with Add; otherwise the chosen
                // category is updated.
                if (category == null) AddCategoryAction(repo, name, kind, showCategoryDialog, data, message, planLimit).execute()
                else UpdateCategoryAction(repo, category, name, kind, editCategory, data, message, planLimit).execute()
            }
        }
    }
}

/**
 * The fields take their first values from the account only once, when the dialog is first
 * composed. An opening balance of 12345 minor units shows as "123.45". A new account starts as
 * cash in SEK, and every field goes to onSave as typed, with no check here.
 */
@Composable
private fun AccountDialog(
    account: BudgetAccount?,
    message: String,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String) -> Unit,
) {
    val name = remember { mutableStateOf(account?.name.orEmpty()) }
    val type = remember { mutableStateOf(account?.accountType ?: "cash") }
    val currency = remember { mutableStateOf(account?.currency ?: "SEK") }
    val opening = remember { mutableStateOf(account?.openingBalanceMinor?.let { money(it) }.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (account == null) "Add account" else "Edit account") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Account name") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("cash", "bank", "card", "savings").forEach {
                        FilterChip(selected = type.value == it, onClick = { type.value = it }, label = { Text(it) })
                    }
                }
                OutlinedTextField(currency.value, { currency.value = it }, label = { Text("Currency") }, singleLine = true)
                OutlinedTextField(opening.value, { opening.value = it }, label = { Text("Opening balance") }, singleLine = true)
                if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(onClick = { onSave(name.value, type.value, currency.value, opening.value) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * The name and kind are seeded once from the category. A new category defaults to expense, and the
 * chips offer only expense, income and both.
 */
@Composable
private fun CategoryDialog(
    category: BudgetCategory?,
    message: String,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
) {
    val name = remember { mutableStateOf(category?.name.orEmpty()) }
    val kind = remember { mutableStateOf(category?.kind ?: "expense") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (category == null) "Add category" else "Edit category") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Category name") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("expense", "income", "both").forEach {
                        FilterChip(selected = kind.value == it, onClick = { kind.value = it }, label = { Text(it) })
                    }
                }
                if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(onClick = { onSave(name.value, kind.value) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
