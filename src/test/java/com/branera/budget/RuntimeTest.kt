/*
 * Tests the server-driven runtime screens, chiefly the bills module, both through the UI and
 * behind it. execute and bill run runtime actions through RuntimeHostRepository to set up or
 * change data the screen has not loaded yet; a click on "↻" then shows it. Most UI tests start
 * with openBills, which launches, signs up and opens the bills screen. Form helpers scroll the
 * last scrollable list, drive the platform date picker through Robolectric shadows and read
 * calendar cells from merged semantics. Other tests cover reminder alarms, started intents, camera
 * permission, deep links and the live feature snapshot's rollout rules.
 */
package com.branera.budget

import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextClearance
import com.branera.budget.core.AppServices
import com.branera.budget.runtime.LiveRuntimeRepository
import com.branera.budget.runtimehost.RuntimeHostRepository
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation

@OptIn(ExperimentalTestApi::class)
class RuntimeTest : AppTestBase() {
    /**
     * A getter, so each use asks RuntimeEnvironment for the current application.
     */
    private val application get() = RuntimeEnvironment.getApplication()

    /** Runs a bills action as the app's own repository does, for data set up behind the screen. */
    private fun execute(action: String, recordId: String? = null, data: JsonObject = JsonObject(emptyMap())) =
        runBlocking { RuntimeHostRepository(application, AppServices.supabase, "").execute(action, recordId, data) }

    /**
     * Creates a 100 SEK expense bill due on the given date and returns its record id; the !!
     * throws if the action returns no id. LocalDate renders as ISO yyyy-MM-dd in due_date.
     */
    private fun bill(name: String, due: LocalDate, recurrence: String = "none", reminder: String = "none") =
        execute("bill_create", data = buildJsonObject {
            put("name", name); put("amount", "100"); put("currency", "SEK"); put("due_date", "$due")
            put("flow_type", "expense"); put("recurrence", recurrence); put("reminder_offset", reminder)
        }).recordId!!

    private fun ComposeUiTest.openBills() {
        launch()
        signUp()
        // The pots widget above the card loads last; a click while it grows would miss the card.
        waitForText("No pots yet")
        click("Bills & reminders")
        waitForText("Keep recurring bills in one calendar.")
    }

    /** Scrolls the form dialog's list (the last one on screen) to a field; the mistake shows below the last one. */
    private fun ComposeUiTest.scrollForm(key: String) {
        // Dialogs sit above the screen, so the form's list is the last scrollable node. Scrolling
        // by item key reaches fields that are composed lazily off screen.
        onAllNodes(hasScrollToKeyAction()).onLast().performScrollToKey(key)
        // Gives the scroll and the recomposition after it time to settle.
        mainClock.advanceTimeBy(500)
    }

    private fun ComposeUiTest.waitGone(text: String) {
        // At most 300 rounds of 50 ms, about 15 s of virtual time, before it fails.
        repeat(300) {
            if (onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) return
            mainClock.advanceTimeBy(50)
            Thread.sleep(20)
        }
        throw AssertionError("'$text' stays")
    }

    private fun ComposeUiTest.pickDueDate(date: LocalDate) {
        click("Due date: Choose date")
        // The field opens the platform DatePickerDialog rather than a Compose picker, so the test
        // reaches it through ShadowDialog.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, hence monthValue - 1.
        dialog.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the date-set callback queued on the main looper before the label is checked.
        // LocalDate prints as yyyy-MM-dd there.
        shadowOf(Looper.getMainLooper()).idle()
        waitForText("Due date: $date")
    }

    /** Whether the calendar's cell for the day lists the title. */
    private fun ComposeUiTest.inCell(day: Int, title: String) =
        onAllNodes(hasText("$day") and hasText(title) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()

    /**
     * Builds the month's uppercase enum name, such as MARCH, followed by the year, to match the
     * calendar header.
     */
    private fun header(month: YearMonth) = "${month.month.name} ${month.year}"

    @Test
    fun billsModuleShowsEveryComponentType() = app {
        openBills()
        listOf(
            "How it works", "Add a bill with its due date", "24h or 1 month", "Setup", "Your bills", "No bills yet.",
            "Add bill", "Show a tip", "Open the bills guide", "Amounts", "No data yet.", "Calendar", "Mon",
            "Nothing due on ${LocalDate.now()}",
        ).forEach { waitForText(it) }
        val month = YearMonth.now()
        waitForText(header(month))
        // Prev, then Next twice: one month back, back again, then one month ahead of now.
        click("Prev month")
        waitForText(header(month.minusMonths(1)))
        click("Next month")
        click("Next month")
        waitForText(header(month.plusMonths(1)))
        click("Budget help")
        // The help link starts an ACTION_VIEW activity. nextStartedActivity reads it and takes it
        // off Robolectric's queue.
        val started = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/budget/help", started.dataString)
        // A bill added elsewhere shows after a refresh.
        bill("Water", LocalDate.now())
        click("↻")
        waitForText("Water")
        click("‹")
        waitForText("Your money at a glance")
    }

    @Test
    fun createBillThroughTheForm() = app {
        openBills()
        click("Add bill")
        // An empty form is refused.
        click("SAVE")
        // The mistake shows below the fields, and the dialog stays.
        scrollForm("receipt_text")
        waitForText("Name is required.")
        waitForText("New bill")
        scrollForm("name")
        type("Name", "Rent")
        // The list later shows 1250, so the letter is expected to be dropped from the amount.
        type("Amount", "12a50")
        click("SAVE")
        scrollForm("receipt_text")
        waitForText("Due date is required.")
        scrollForm("currency")
        pickDueDate(LocalDate.now())
        // Each dropdown's label shows its current value, so every click target names the default:
        // SEK, expense, Monthly and 24 hours before.
        click("Currency: SEK")
        click("EUR")
        click("Kind: expense")
        click("income")
        click("Repeats: Monthly")
        click("Weekly")
        click("Reminder: 24 hours before")
        click("1 month before")
        // The autopay switch is the only toggleable node in the form; onNode fails if there is
        // more than one.
        onNode(isToggleable()).performClick()
        click("SAVE")
        waitForText("Bill saved.")
        // The list shows the amount alone; today's calendar card shows kind, amount and currency.
        onNodeWithText("1250").assertExists()
        waitForText("Income · 1250 EUR")
        // Reopening the bill shows the saved choices.
        click("EDIT")
        waitForText("Repeats: Weekly")
        waitForText("Reminder: 1 month before")
        scrollForm("autopay")
        onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun editAndDeleteABillSetsAndCancelsItsReminder() = app {
        openBills()
        // Monthly with a 24h reminder, so the bill holds one alarm.
        bill("Rent", LocalDate.now(), "monthly", "24h")
        click("↻")
        // The calendar's card for the day opens the edit form too.
        waitForText("Expense · 100 SEK")
        // The last "Rent" node is the calendar card and the first is the list row.
        onAllNodesWithText("Rent").onLast().performClick()
        click("CANCEL")
        waitGone("Edit bill")
        onAllNodesWithText("Rent").onFirst().performClick()
        waitForText("Edit bill")
        onNodeWithText("Name").performTextClearance()
        type("Name", "Rent May")
        click("SAVE")
        waitForText("Bill updated.")
        waitForText("Rent May")
        // The rename keeps the single alarm rather than adding a second.
        assertEquals(1, alarms.size)
        click("DELETE")
        waitForText("Bill deleted.")
        waitForText("No bills yet.")
        // Deleting the bill cancels its alarm.
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun tipMessageAndGuideLinkRunAsNativeCommands() = app {
        openBills()
        click("Show a tip")
        // The message command's text stays, not the action's default "Saved".
        waitForText("Tip: bills that repeat monthly land on the same day each month.")
        click("Open the bills guide")
        // The guide link's action shows the default "Saved" and opens a view intent.
        waitForText("Saved")
        val started = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/budget/bills-guide", started.dataString)
    }

    @Test
    fun planLimitOpensThePlanDialogAndOtherFailuresShowTheirText() = app {
        openBills()
        // Ten bills are created behind the screen, then shown by a refresh.
        val ids = (1..10).map { bill("Bill $it", LocalDate.now()) }
        click("↻")
        waitForText("Bill 10")
        // The first bill goes on the server, behind the screen.
        execute("bill_delete", ids[0])
        // The screen still lists the deleted bill, so its DELETE reaches a record the server no
        // longer has.
        onAllNodesWithText("DELETE").onFirst().performClick()
        // A failure that is no plan limit shows its own message.
        waitForText("Record not found")
        // This brings the server back to ten bills (10 - 1 + 1). The form's save makes the
        // eleventh, which is expected to meet the scheduled-items limit.
        bill("Bill 11", LocalDate.now())
        click("Add bill")
        type("Name", "Bill 12")
        type("Amount", "5")
        pickDueDate(LocalDate.now())
        click("SAVE")
        waitForText("You have reached the Free plan limit for scheduled items.")
        click("View Pro")
        waitForText("Budget Pro Monthly")
    }

    @Test
    fun cameraScanAsksForPermissionAndEndsWithNoText() = app {
        openBills()
        click("Add bill")
        scrollForm("receipt_text")
        click("SCAN WITH CAMERA")
        // Without the camera permission, the scan stops with this message.
        waitForText("Camera permission is required to scan.")
        // The permission is granted on the shadow application, so no system prompt is involved.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        click("SCAN WITH CAMERA")
        waitGone("Camera permission is required to scan.")
        // The scan ends with no text read and no error shown, and the button is usable again.
        onNodeWithText("SCAN WITH CAMERA").assertIsEnabled()
        assertTrue(onAllNodesWithText("Could not read", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun deepLinkOpensItsRuntimeScreenAfterSignIn() = app {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("budget://runtime/bills"))
        // Checks that the manifest routes the link to MainActivity before launching with it.
        assertEquals(MainActivity::class.java.name, application.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        val activity = launch(link)
        click("Create a new account")
        type("Name", "Tester")
        // nanoTime keeps the email unique on every run.
        type("Email", "link.${System.nanoTime()}@example.com")
        type("Password", "password123")
        click("CREATE ACCOUNT")
        // After sign-up, the pending link opens the bills screen in place of home.
        waitForText("Keep recurring bills in one calendar.")
        click("‹")
        waitForText("Your money at a glance")
        // A link that arrives while the activity is alive goes through onNewIntent and opens the
        // spending_pots screen.
        ShadowInstrumentation.getInstrumentation()
            .callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse("budget://runtime/spending_pots")))
        waitForText("Each pot tracks this month's expenses in its category.")
    }

    @Test
    fun liveRuntimeSnapshotFollowsTheFeatureRows() {
        val snapshot = runBlocking { LiveRuntimeRepository(AppServices.supabase).refresh() }
        assertEquals("live", snapshot.source)
        assertEquals(setOf("spending_pots", "bills_calendar", "receipt_scan"), snapshot.features.keys)
        assertEquals(setOf("bills", "spending_pots"), snapshot.pages.keys)
        // isActive takes a feature key, an app version and an id. spending_pots is expected to be
        // on for any id.
        assertTrue(snapshot.isActive("spending_pots", 14, "any"))
        // bills_calendar: version 10 and up, half rolled out; "1" falls in bucket 49, "2" in bucket 50.
        assertTrue(snapshot.isActive("bills_calendar", 14, "1"))
        assertFalse(snapshot.isActive("bills_calendar", 14, "2"))
        assertFalse(snapshot.isActive("bills_calendar", 9, "1"))
        assertFalse(snapshot.isActive("receipt_scan", 14, "1"))
        // Keys missing from the snapshot are inactive.
        assertFalse(snapshot.isActive("unknown", 14, "1"))
    }

    @Test
    fun calendarPlacesBillsByTheirRecurrence() = app {
        openBills()
        val month = YearMonth.now()
        // Created first, so it leads every day it shares.
        bill("Rent", LocalDate.of(month.year, 1, 31), "monthly")
        bill("Tax", month.atDay(5))
        // Weekly from the 2nd, so it falls on the 2nd, 9th, 16th and 23rd, and not on the 3rd.
        bill("Cleaner", month.atDay(2), "weekly")
        // Daily from the 20th: every day from then on, but none before.
        bill("Gym", month.atDay(20), "daily")
        click("↻")
        waitForText("Gym")
        assertTrue(inCell(5, "Tax") && inCell(2, "Cleaner") && inCell(16, "Cleaner") && inCell(20, "Gym") && inCell(21, "Gym"))
        assertFalse(inCell(3, "Cleaner") || inCell(19, "Gym"))
        click("Next month")
        val next = month.plusMonths(1)
        waitForText(header(next))
        // A monthly bill from the 31st falls on the month's last day when the month is shorter.
        assertTrue(inCell(next.lengthOfMonth(), "Rent") && inCell(1, "Gym"))
        // The one-off Tax stays in its own month, and Rent takes only the month's last day.
        assertFalse(inCell(5, "Tax") || inCell(next.lengthOfMonth() - 1, "Rent"))
        click("Prev month")
        click("Prev month")
        waitForText(header(month.minusMonths(1)))
        // Gym, Cleaner and Tax all start this month, so none of them shows in the month before.
        assertFalse(inCell(25, "Gym") || inCell(26, "Cleaner") || inCell(5, "Tax"))
    }
}
