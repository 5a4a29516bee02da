/*
 * Drives the app shell end to end on the AppTestBase harness. It covers home figures from
 * transactions in two currencies, adding and editing accounts and categories, hiding amounts
 * behind a PIN, locking after a trip to the background, and keeping the theme with an exit
 * confirmation. It also checks how the privacy policy reads a runtime manifest. Each UI test signs
 * up a new user, clicks and types by visible text, and waits for results. Some tests write data
 * directly through TransactionsRepository and then press Refresh so that the screen loads it.
 */
package com.branera.budget

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.branera.budget.core.AppServices
import com.branera.budget.privacy.privacyPolicy
import com.branera.budget.runtimehost.RuntimeBundle
import com.branera.budget.runtimehost.RuntimeManifest
import com.branera.budget.theme.BudgetThemeState
import com.branera.budget.transactions.TransactionDraft
import com.branera.budget.transactions.TransactionsRepository
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

@OptIn(ExperimentalTestApi::class)
class AppShellTest : AppTestBase() {
    /**
     * True when no node's text contains the given text; it is used to check that something has
     * disappeared.
     */
    private fun ComposeUiTest.gone(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    @Test
    fun homeFiguresAreTheSumsOfTwoAccounts() = app {
        launch()
        signUp()
        val repo = TransactionsRepository(AppServices.supabase)
        runBlocking {
            // Adds a second account in EUR with an opening balance of 100, next to the Cash
            // account that sign-up creates.
            repo.addAccount("Euro", "bank", "EUR", "100")
            val accounts = repo.load().accounts
            val today = LocalDate.now().toString()
            fun add(account: String, type: String, amount: String) = TransactionDraft(
                accountId = accounts.first { it.name == account }.id, transactionType = type, amountText = amount,
                merchant = "", note = "", transactionDate = today, categoryId = null,
            )
            repo.create(add("Cash", "income", "500"), accounts)
            repo.create(add("Cash", "expense", "120.50"), accounts)
            repo.create(add("Euro", "expense", "30"), accounts)
        }
        onNodeWithContentDescription("Refresh").performClick()
        // Balance per currency, this month's metrics per currency, and one card per account.
        waitForText("379.50 SEK")
        waitForText("70.00 EUR")
        waitForText("500.00 SEK")
        waitForText("120.50 SEK")
        waitForText("-30.00 EUR")
        // Inflow and Outflow are listed per currency: SEK has 500 in and 120.50 out, EUR only 30
        // out.
        waitForText("Inflow  +500.00")
        waitForText("Outflow  +120.50")
        waitForText("Outflow  +30.00")
        // Tapping the Euro card must lead to a screen offering Add account, and Add expense on
        // home must open the transaction form.
        click("Euro")
        waitForText("Add account")
        click("Home")
        click("Add expense")
        waitForText("Add transaction")
    }

    @Test
    fun accountsAndCategoriesAreAddedAndEdited() = app {
        launch()
        signUp()
        click("Money")
        click("Add account")
        type("Account name", "Savings")
        // The Currency field starts with a value, so it is cleared before typing.
        onNodeWithText("Currency").performTextClearance()
        type("Currency", "SE")
        click("Save")
        waitForText("Use a 3-letter currency code")
        // performTextInput appends, so SE plus k gives SEK and the second Save passes the 3-letter
        // check.
        type("Currency", "k")
        type("Opening balance", "250")
        click("Save")
        waitForText("Account saved.")
        waitForText("Balance  250.00 SEK")
        // Picks the Edit button whose parent also holds the Savings text, so the Savings row is
        // edited rather than Cash.
        onNode(hasText("Edit") and hasParent(hasAnyChild(hasText("Savings")))).performClick()
        waitForText("Edit account")
        onNodeWithText("Account name").performTextClearance()
        type("Account name", "Rainy day")
        click("Save")
        waitForText("Rainy day")

        click("Add category")
        click("Save")
        waitForText("Enter a category name")
        type("Category name", "Pets")
        // Choosing both lists the category as Income and expense.
        click("both")
        click("Save")
        waitForText("Category saved.")
        waitForText("Income and expense")
        // A substring match is used because the Pets row's text may hold more than the name.
        onNode(hasText("Edit") and hasParent(hasText("Pets", substring = true))).performClick()
        waitForText("Edit category")
        onNodeWithText("Category name").performTextClearance()
        type("Category name", "Animals")
        click("expense")
        click("Save")
        waitForText("Category updated.")
        waitForText("Animals")
    }

    @Test
    fun hiddenAmountsStayHiddenAndARevealAsksForThePin() = app {
        var activity = launch()
        signUp()
        waitForText("0.00 SEK")
        // Hiding replaces the digits with dots but keeps the currency code.
        onNodeWithContentDescription("Hide amounts").performClick()
        waitForText("•••• SEK")
        assertTrue(gone("0.00 SEK"))
        // Kept across a new activity.
        activity.finish()
        activity = launch()
        waitForText("•••• SEK")
        click("Settings")
        // Once a PIN is set, Show amounts asks for it.
        type("PIN", "1234")
        click("Set PIN")
        click("Home")
        onNodeWithContentDescription("Show amounts").performClick()
        type("PIN", "9999")
        click("Show")
        waitForText("Wrong PIN")
        // The wrong PIN is cleared first, because typing appends to the field.
        onNodeWithText("PIN").performTextClearance()
        type("PIN", "1234")
        click("Show")
        waitForText("0.00 SEK")
        // The seed's privacy_controls hides them again after 60 seconds.
        mainClock.advanceTimeBy(61_000)
        // 61 000 ms of test clock is one second past the 60-second timeout. With autoAdvance off,
        // time only moves through calls like this one and waitForText.
        waitForText("•••• SEK")
    }

    @Test
    fun pinLocksTheAppAfterTheBackground() = app {
        // The activity is built here instead of through launch, so the test keeps the controller
        // to drive the lifecycle; autoAdvance is turned off as launch does.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        mainClock.autoAdvance = false
        setContent { controller.get().content!!() }
        signUp()
        click("Settings")
        // 12a is rejected for its letter.
        type("PIN", "12a")
        click("Set PIN")
        waitForText("PIN must be 4–8 digits")
        // No clearing comes before this, so 4321 is saved only if the field is empty after the
        // rejected attempt.
        type("PIN", "4321")
        click("Set PIN")
        waitForText("PIN saved.")
        // Pause through resume imitates leaving the app in the background and coming back, which
        // must bring up the lock screen.
        controller.pause().stop().restart().start().resume()
        waitForText("Budget is locked")
        type("PIN", "0000")
        click("Unlock")
        waitForText("Wrong PIN")
        type("PIN", "4321")
        click("Unlock")
        waitForText("Settings")
    }

    @Test
    fun themeIsAppliedAndKeptAndExitAsksFirst() = app {
        val activity = launch()
        signUp()
        click("Settings")
        click("Ocean")
        assertEquals("ocean", BudgetThemeState.themeKey.value)
        // Calling initialize again must leave the key at ocean, so the choice survives
        // re-initialisation.
        BudgetThemeState.initialize(activity)
        assertEquals("ocean", BudgetThemeState.themeKey.value)
        click("Exit")
        waitForText("Exit Budget?")
        click("Cancel")
        // Cancel closes the dialog without finishing the activity.
        assertTrue(gone("Exit Budget?"))
        click("Exit")
        click("Exit Budget")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun privacyPolicyReadsTheManifestWithDefaultsAndBounds() {
        // With no manifests, the policy defaults to requiring the PIN.
        assertEquals(true, RuntimeBundle().privacyPolicy().requirePinToReveal)
        val manifest = RuntimeManifest("privacy_controls", payload = buildJsonObject {
            put("require_pin_to_reveal", false)
            put("reveal_timeout_seconds", 5)
            put("pots_always_visible", "no")
        })
        val policy = RuntimeBundle(manifests = listOf(manifest)).privacyPolicy()
        assertEquals(false, policy.requirePinToReveal)
        // A timeout of 5 comes back as 15, so values below 15 are raised to it.
        assertEquals(15, policy.revealTimeoutSeconds)
        // The string no is not a boolean, so the default true is kept.
        assertEquals(true, policy.potsAlwaysVisible)
    }
}
