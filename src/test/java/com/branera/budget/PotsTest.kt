/*
 * Drives the home-screen pot widget end to end with Robolectric and Compose UI testing. Each test
 * launches the app and signs up, then creates pots in one of two ways: through the spending_pots
 * form with addPot, or straight through RuntimeHostRepository with pot. A pot made the second way
 * shows only after a fresh launch() reloads the widget. Waits pair virtual clock steps
 * (mainClock.advanceTimeBy) with short real sleeps so background loads can finish between frames.
 * count and bars read the semantics tree, so assertions check what a user would see: text
 * fragments, and progress bars at an exact fill.
 */
package com.branera.budget

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.branera.budget.core.AppServices
import com.branera.budget.runtimehost.RuntimeHostRepository
import com.branera.budget.transactions.TransactionsRepository
import io.github.jan.supabase.postgrest.from
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
class PotsTest : AppTestBase() {
    /**
     * Counts semantics nodes whose text contains the fragment, so a short word also matches longer
     * labels that hold it. An absent text gives 0 rather than failing.
     */
    private fun ComposeUiTest.count(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /**
     * Counts progress bars that report exactly this fraction on a 0..1 range. A pot with nothing
     * spent reads 0f. The overspent pot below (250 of 200) is expected to read 1f, not 1.25.
     */
    private fun ComposeUiTest.bars(fraction: Float) =
        onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(fraction, 0f..1f))).fetchSemanticsNodes().size

    /** Creates a SEK pot through the spending_pots screen's form, as a user does, and returns home. */
    private fun ComposeUiTest.addPot(name: String, amount: String, category: String) {
        // Once the dashboard holds the categories, the bundle reloads with them as the pot form's choices.
        waitForText("Outflow")
        // About 500 ms of virtual time, with real sleeps between steps so the reload off the main
        // thread can land before Manage is clicked.
        repeat(10) { mainClock.advanceTimeBy(50); Thread.sleep(20) }
        click("Manage")
        click("Add pot")
        type("Name", name)
        click("Category: Choose")
        click(category)
        type("Monthly amount", amount)
        click("SAVE")
        waitForText("Pot saved.")
        // Back to home, where the new pot's tile shows its full amount unspent: "300" gives
        // "300.00 SEK left".
        click("‹")
        waitForText("$amount.00 SEK left")
    }

    /** Creates a pot as the spending_pots form does, behind the screen; the widget shows it on its next load. */
    private fun pot(name: String, amount: String, category: String = "Food & dining", currency: String = "SEK") = runBlocking {
        // Runs the pot_create action directly, so nothing on screen changes until the next
        // launch() reloads the widget. runBlocking makes sure the pot exists before the test goes
        // on.
        RuntimeHostRepository(RuntimeEnvironment.getApplication(), AppServices.supabase, "").execute("pot_create", null, buildJsonObject {
            put("name", name); put("category", category); put("allocated", amount); put("currency", currency)
        })
    }

    /** Reloads the dashboard and waits until [gone] has left the screen. */
    private fun ComposeUiTest.refreshUntilGone(gone: String) {
        onNodeWithContentDescription("Refresh").performClick()
        // Runs up to 500 rounds of 50 ms virtual time. Once the text is gone, each remaining round
        // only re-counts, and the loop ends without asserting either way.
        repeat(500) { if (count(gone) > 0) { mainClock.advanceTimeBy(50); Thread.sleep(20) } }
    }

    @Test
    fun twoPotsShowTilesAndTheChartStyleIsKept() = app {
        launch()
        signUp()
        addPot("Food", "300", "Food & dining")
        addPot("Trips", "100", "Travel")
        waitForText("Spent 0.00 SEK of 300.00 SEK")
        waitForText("Spent 0.00 SEK of 100.00 SEK")
        // Neither pot has any spending, so both bars sit at 0.
        assertEquals(2, bars(0f))
        waitForText("Overview")
        waitForText("Food 300.00 SEK")
        waitForText("Trips 100.00 SEK")
        click("bars")
        waitForText("0.00 SEK / 300.00 SEK")
        click("trend")
        // The trend sums both SEK pots with nothing spent: 300 + 100 = 400 under budget.
        waitForText("Latest month: 400 under budget")
        // A new activity, as when the app is started again, keeps the trend chart.
        launch()
        waitForText("Latest month: 400 under budget")
    }

    @Test
    fun addExpenseSavesInThePotsCategoryAndRefreshes() = app {
        launch()
        signUp()
        // A second SEK account opened with 100, so the expense can be charged to it instead of the
        // seeded Cash.
        runBlocking { TransactionsRepository(AppServices.supabase).addAccount("Wallet", "cash", "SEK", "100") }
        pot("Food", "200")
        launch()
        waitForText("Outflow")
        click("Add Expense")
        waitForText("Add Food expense")
        // The picker offers both SEK accounts; Wallet is picked instead of the default Cash.
        onNode(hasText("Cash") and hasAnyAncestor(isDialog())).performClick()
        // Gives the account menu time to open as a popup before its Wallet entry is clicked.
        mainClock.advanceTimeBy(100)
        onNode(hasText("Wallet") and hasAnyAncestor(isPopup())).performClick()
        mainClock.advanceTimeBy(100)
        type("Amount", "250")
        type("Description", "Groceries")
        click("Save")
        // 250 spent against a 200 pot: 250 - 200 = 50 over.
        waitForText("50.00 SEK over")
        // The tile shows the full 250 even though it exceeds the pot. Wallet then reads 100 - 250
        // = -150.00.
        waitForText("Spent 250.00 SEK of 200.00 SEK")
        assertEquals(1, bars(1f))
        // The dashboard reloaded: Wallet's balance fell by the expense.
        waitForText("-150.00")
        // The quick-add dialog has closed after the save.
        assertEquals(0, count("Add Food expense"))
    }

    @Test
    fun addExpenseWithoutASuitableAccountShowsTheWidgetsMessage() = app {
        launch()
        signUp()
        // This EUR pot sits beside only the seeded SEK Cash account, so no account matches the
        // pot's currency.
        pot("Trip", "50", "Travel", "EUR")
        launch()
        waitForText("Outflow")
        click("Add Expense")
        waitForText("Add a EUR account to quick-add expenses to this pot.")
        // Archives Cash directly in budget_accounts, which leaves the user with no active account
        // at all.
        runBlocking { AppServices.supabase.from("budget_accounts").update({ set("archived", true) }) { filter { eq("name", "Cash") } } }
        refreshUntilGone("Cash")
        click("Add Expense")
        // With no account left, the message moves from the currency one to the general one.
        // Neither case opens the expense dialog.
        waitForText("Add an account before logging an expense.")
        assertEquals(0, count("Add Trip expense"))
    }

    @Test
    fun lockedPotShowsItsMessageAndOpensThePlan() = app {
        launch()
        signUp()
        // Inserts the pot record through the test backend with premium_extra set, which the widget
        // is expected to show as locked. The !! needs a signed-in user, which signUp() provides.
        backend.addRecord(AppServices.auth.currentUserId()!!, "budget_envelope", buildJsonObject {
            put("name", "Old trip"); put("category", "Travel"); put("allocated", "900"); put("currency", "SEK"); put("premium_extra", true)
        })
        launch()
        waitForText("Locked: this pot was made with Budget Pro. Renew Pro to use it again.")
        waitForText("Local Locked")
        waitForText("1 pot is locked")
        // A locked pot offers no quick-add button.
        assertEquals(0, count("Add Expense"))
        // The lock's action leads to the plan dialog.
        click("Unlock Online")
        waitForText("Request Budget Pro Monthly")
    }

    @Test
    fun manageOpensTheSpendingPotsScreen() = app {
        launch()
        signUp()
        click("Manage")
        waitForText("Give every category a monthly pot and watch it fill up.")
        waitForText("No pots yet. Add one to start.")
        click("‹")
        // The empty card opens the same screen.
        click("No pots yet")
        waitForText("Your pots")
    }

    @Test
    fun planLimitWhileAddingOpensThePlanDialog() = app {
        launch()
        signUp()
        val today = LocalDate.now().toString()
        runBlocking {
            val account = TransactionsRepository(AppServices.supabase).load().accounts.first()
            // Seeds 200 expenses of one minor unit each, dated today, on the first account. The
            // later save through the pot widget is then expected to meet the monthly transaction
            // limit.
            AppServices.supabase.from("budget_transactions").insert(List(200) {
                buildJsonObject {
                    put("account_id", account.id); put("transaction_type", "expense"); put("amount_minor", 1); put("currency", "SEK"); put("transaction_date", today)
                }
            })
        }
        pot("Food", "200")
        launch()
        waitForText("Outflow")
        click("Add Expense")
        type("Amount", "5")
        click("Save")
        waitForText("You have reached the Free plan limit for transactions this month.")
        // The limit message offers a way into the plan dialog.
        click("View Pro")
        waitForText("Request Budget Pro Monthly")
    }

    @Test
    fun chartsKeepToTheFirstCurrencyPotsStayVisibleAndAStaleStyleFallsBack() = app {
        // Stores an unknown chart style before launch. commit() writes it at once, so the widget
        // reads it on its first load and is expected to fall back to the pie chart.
        RuntimeEnvironment.getApplication().getSharedPreferences("budget_pot_dashboard", 0).edit().putString("chart_style", "DONUT").commit()
        launch()
        signUp()
        pot("Food", "300")
        pot("Trip", "50", "Travel", "EUR")
        launch()
        // Pie is the fallback; it and the trend take only the first pot's currency.
        waitForText("Charts: SEK")
        waitForText("Food 300.00 SEK")
        // The EUR pot gets no pie slice because the charts keep to SEK.
        assertEquals(0, count("Trip 50.00 EUR"))
        click("trend")
        // Only the SEK pot counts: 300 under budget, with the EUR 50 left out.
        waitForText("Latest month: 300 under budget")
        // The privacy manifest keeps pots visible while other amounts hide.
        onNodeWithContentDescription("Hide amounts").performClick()
        waitForText("Inflow  Hidden")
        waitForText("300.00 SEK left")
        // No pot figure is masked.
        assertEquals(0, count("Spent ••••"))
    }
}
