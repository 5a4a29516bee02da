/*
 * Exercises the transactions tab, the add and edit editor, and reminder scheduling. signUpWith
 * launches, signs up and waits for the seeded Cash account; add then writes transactions through
 * TransactionsRepository, so the UI finds them on its next load. UI checks use exact-text node
 * counts. The reminder tests read the stored alarms, fire them and check the resulting
 * notification. reminderTimeFollowsOffsetAndRecurrence calls ReminderScheduler directly with no
 * UI, comparing alarm times against local midnights built by startOf.
 */
package com.branera.budget

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.branera.budget.core.AppServices
import com.branera.budget.reminders.ReminderScheduler
import com.branera.budget.transactions.TransactionDraft
import com.branera.budget.transactions.TransactionsRepository
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@OptIn(ExperimentalTestApi::class)
class TransactionsTest : AppTestBase() {
    /**
     * Fixed once per test instance, so every date in a test shares the same today.
     */
    private val today = LocalDate.now()
    /**
     * A getter: each use builds a fresh repository on the shared Supabase client.
     */
    private val repo get() = TransactionsRepository(AppServices.supabase)

    /**
     * Local midnight of the date in epoch ms, which is where reminder alarms are expected to fall.
     */
    private fun startOf(date: LocalDate) = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Matches whole texts only, so "Coffee" does not count the "Coffee on …" line of the delete
     * prompt.
     */
    private fun ComposeUiTest.count(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun ComposeUiTest.retype(label: String, value: String) {
        // Clears the field first so the new value replaces the old one rather than appending to
        // it.
        onNodeWithText(label).performTextClearance()
        type(label, value)
    }

    private fun ComposeUiTest.waitGone(text: String) {
        // At most 500 rounds of 50 ms virtual time before it fails.
        repeat(500) { if (count(text) == 0) return; mainClock.advanceTimeBy(50); Thread.sleep(20) }
        throw AssertionError("'$text' stays")
    }

    /** Signs up, waits for the seeded Cash account and adds expenses through the repository. */
    private fun ComposeUiTest.signUpWith(vararg expenses: Pair<String, String>): MainActivity {
        val activity = launch()
        signUp()
        waitForText("Cash")
        // Each pair is an amount then a merchant, added to Cash as an expense dated today.
        expenses.forEach { (amount, merchant) -> runBlocking { add("Cash", "expense", amount, merchant) } }
        return activity
    }

    private suspend fun add(account: String, type: String, amount: String, merchant: String): String {
        // Loads the accounts fresh so an account added moments before is found. first throws if no
        // account has the name.
        val accounts = repo.load().accounts
        return repo.create(TransactionDraft(null, accounts.first { it.name == account }.id, type, amount, merchant, "", today.toString(), null), accounts)
    }

    @Test
    fun tabShowsSummaryFiltersCardsAndRetry() = app {
        signUpWith()
        click("Transactions")
        waitForText("No transactions yet")
        waitForText("Showing up to the newest 250 transactions")
        runBlocking {
            repo.addAccount("Travel", "bank", "EUR", "")
            add("Cash", "expense", "12.50", "Coffee")
            add("Cash", "income", "100", "Salary day")
            add("Travel", "expense", "5", "Museum")
            // A row without a currency can't be read, so the load fails.
            AppServices.supabase.from("budget_transactions").insert(buildJsonObject {
                put("id", "bad"); put("account_id", repo.load().accounts.first().id); put("transaction_type", "expense"); put("amount_minor", 1); put("transaction_date", today.toString())
            })
        }
        // Leaving and reopening the tab reloads it. The reload meets the bad row and shows Retry.
        click("Home")
        click("Transactions")
        waitForText("Retry")
        // Removing the unreadable row by its id lets the retry load the rest.
        runBlocking { repo.delete("bad") }
        click("Retry")
        // Once loaded, SEK shows income 100.00, spent 12.50 and net 100 - 12.50 = 87.50. EUR shows
        // income 0.00, spent 5.00 and net -5.00; -5.00 EUR is counted twice because the Museum
        // card shows the same signed amount.
        waitForText("Museum")
        // Income (0.00 where a currency has none), spent and net per currency, and the signed amount on each card.
        assertEquals(listOf(1, 1, 1, 1, 1, 2, 1, 1), listOf("100.00 SEK", "12.50 SEK", "87.50 SEK", "0.00 EUR", "5.00 EUR", "-5.00 EUR", "+100.00 SEK", "-12.50 SEK").map { count(it) })
        waitForText(today.toString())
        // Matches only clickable nodes, so the filter chip is hit rather than the summary's Spent
        // or Income labels.
        fun chip(label: String) = onNode(hasText(label) and hasClickAction()).performClick().also { mainClock.advanceTimeBy(100) }
        chip("Spent")
        // Spent keeps the two expenses, Coffee and Museum, and hides the income.
        assertEquals(listOf(0, 1, 2), listOf("+100.00 SEK", "-12.50 SEK", "Delete").map { count(it) })
        chip("Income")
        assertEquals(listOf(1, 0, 1), listOf("+100.00 SEK", "-12.50 SEK", "Delete").map { count(it) })
        chip("All")
        assertEquals(3, count("Delete"))
    }

    @Test
    fun addTransactionRejectsBadAmountsAndSaves() = app {
        signUpWith()
        click("Add expense")
        waitForText("Add transaction")
        type("Merchant", "Coffee")
        // Zero and a non-number fail different checks, each with its own message.
        type("Amount", "0")
        click("SAVE")
        waitForText("Amount must be greater than zero")
        retype("Amount", "abc")
        click("SAVE")
        waitForText("Enter a valid amount")
        // The editor stays open with the draft.
        assertEquals(1, count("Coffee"))
        retype("Amount", "12.50")
        click("Category: None")
        // The category menu for an expense does not offer Salary.
        assertEquals(0, count("Salary"))
        click("Food & dining")
        click("SAVE")
        waitForText("-12.50 SEK")
        assertEquals(0, count("Add transaction"))
        // Once the editor has closed, only the card shows Coffee.
        assertEquals(1, count("Coffee"))
    }

    @Test
    fun editTransactionSavesTheChange() = app {
        signUpWith("12.50" to "Coffee")
        click("Transactions")
        click("Edit")
        waitForText("Edit transaction")
        retype("Amount", "20")
        retype("Merchant", "Lunch")
        click("SAVE")
        waitForText("-20.00 SEK")
        // The card now shows Lunch and the new amount; the old merchant and amount are gone.
        assertEquals(listOf(1, 0, 0), listOf("Lunch", "Coffee", "-12.50 SEK").map { count(it) })
    }

    @Test
    fun deleteAsksForConfirmation() = app {
        signUpWith("12.50" to "Coffee")
        click("Transactions")
        click("Delete")
        waitForText("Delete transaction?")
        waitForText("Coffee on $today")
        click("CANCEL")
        // Cancel closes the prompt and keeps the transaction.
        assertEquals(listOf(0, 1), listOf("Delete transaction?", "Coffee").map { count(it) })
        click("Delete")
        click("DELETE")
        waitForText("No transactions yet")
    }

    @Test
    fun reminderSetsAlarmNotifiesAndIsCancelled() = app {
        val activity = signUpWith()
        click("Add expense")
        type("Merchant", "Rent")
        type("Amount", "900")
        // Due ten days out, so the 24-hours-before reminder falls on the ninth day.
        retype("Date (yyyy-MM-dd)", today.plusDays(10).toString())
        click("Reminder: No reminder")
        click("24 hours before")
        click("SAVE")
        waitForText("-900.00 SEK")
        // One alarm at local midnight of today + 9, which is 24 hours before midnight of today +
        // 10.
        assertEquals(listOf(startOf(today.plusDays(9))), alarms.map { it.triggerAtMs })
        // Saving with a reminder asks for the notification permission.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Fires the stored alarm. Idling the main looper lets its receiver post the notification.
        alarmManager.fireAlarm(alarms.single())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Rent"), notifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
        // Saving with no reminder cancels the alarm; saving with 24 hours before again and deleting cancels it too.
        fun setReminder(option: String) {
            click("Edit")
            // The dropdown's label shows the current choice, which is the opposite of the option
            // being picked.
            click("Reminder: ${if (option == "No reminder") "24 hours before" else "No reminder"}")
            click(option)
            click("SAVE")
            waitGone("Edit transaction")
        }
        setReminder("No reminder")
        assertEquals(0, alarms.size)
        setReminder("24 hours before")
        assertEquals(1, alarms.size)
        click("Delete")
        click("DELETE")
        waitForText("No transactions yet")
        assertEquals(0, alarms.size)
    }

    @Test
    fun reminderTimeFollowsOffsetAndRecurrence() {
        val context: Context = RuntimeEnvironment.getApplication()
        // A one-off due in 40 days with a one-month offset sets its alarm at midnight of (today +
        // 40) minus one month.
        ReminderScheduler.schedule(context, "a", "Rent", today.plusDays(40).toString(), "none", "1month")
        // A weekly one that began 20 days ago: the next occurrence with its reminder ahead is in 8 days.
        ReminderScheduler.schedule(context, "b", "Gym", today.minusDays(20).toString(), "weekly", "24h")
        // A one-off whose reminder time has passed, and a bad date, set nothing.
        ReminderScheduler.schedule(context, "c", "Old", today.minusDays(2).toString(), "none", "24h")
        ReminderScheduler.schedule(context, "d", "Bad", "someday", "none", "24h")
        // b's weekly dates fall at -20, -13, -6, +1 and +8 days. The reminder for +1 would be
        // today's midnight, already past, so +8 gives today + 7. Only a and b set alarms.
        assertEquals(setOf(startOf(today.plusDays(40).minusMonths(1)), startOf(today.plusDays(7))), alarms.map { it.triggerAtMs }.toSet())
        // Cancelling by id removes only a's alarm.
        ReminderScheduler.cancel(context, "a")
        assertEquals(listOf(startOf(today.plusDays(7))), alarms.map { it.triggerAtMs })
        // Where the permission is granted already, none is asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A plain Activity is enough, since the permission request goes through the activity
        // passed in.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ReminderScheduler.requestPermissionIfNeeded(activity)
        // No request was made, so lastRequestedPermission stays null.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
