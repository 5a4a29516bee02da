/*
 * Tests plan display and limits. In the UI it covers the Free label in Settings, the dialog for an
 * account beyond the Free limit, the Pro price list and request flow, the admin-only list of
 * upgrade requests, and stored feedback. Admin rights come from a system property set to a user's
 * email, which is cleared afterwards. The last two tests call planLimitNotice and BudgetPlan
 * directly, checking message parsing, labels, day counts and limits without the UI.
 */
package com.branera.budget

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.branera.budget.core.AppServices
import com.branera.budget.plan.BudgetPlan
import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.plan.planLimitNotice
import com.branera.budget.transactions.TransactionsRepository
import io.github.jan.supabase.postgrest.from
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class PlanTest : AppTestBase() {
    @Test
    fun settingsShowsTheFreePlan() = app {
        launch()
        signUp()
        click("Settings")
        waitForText("Budget Pro")
        waitForText("Free")
        onNodeWithText("Free").assertExists()
    }

    @Test
    fun accountPastTheFreeLimitShowsThePlanDialog() = app {
        launch()
        signUp()
        // Sign-up seeds a Cash account; the Free plan allows 3.
        val accounts = TransactionsRepository(AppServices.supabase)
        // Bank and Card, together with Cash, make three accounts, so Savings would be the fourth.
        listOf("Bank", "Card").forEach { accounts.addAccount(it, "bank", "SEK", "") }
        click("Money")
        // Waiting for Card makes sure the screen has loaded the new accounts before adding.
        waitForText("Card")
        click("Add account")
        type("Account name", "Savings")
        click("Save")
        waitForText("You have reached the Free plan limit for accounts.")
        // The account dialog stays open behind it, with a Cancel of its own.
        onNode(hasText("Cancel") and hasAnyAncestor(hasAnyDescendant(hasText("View Pro")))).performClick()
        // Half a second lets the plan dialog close before checking that its title is gone.
        mainClock.advanceTimeBy(500)
        onAllNodesWithText("Free plan limit reached").assertCountEquals(0)
        // Saving again brings the notice back, and this time it is followed to the Pro screen.
        click("Save")
        click("View Pro")
        waitForText("Request Budget Pro Monthly")
    }

    @Test
    fun proScreenListsActivePricesAndRequestKeepsFree() = app {
        launch()
        signUp()
        click("Settings")
        click("Budget Pro")
        waitForText("Request Budget Pro Yearly")
        // Comparing the tops checks the on-screen order.
        val monthly = onNodeWithText("Budget Pro Monthly").fetchSemanticsNode().boundsInRoot.top
        val yearly = onNodeWithText("Budget Pro Yearly").fetchSemanticsNode().boundsInRoot.top
        assertTrue("cheapest first", monthly < yearly)
        onAllNodesWithText("Launch Offer", substring = true).assertCountEquals(0)
        click("Request Budget Pro Monthly")
        // A request leaves the plan at Free.
        waitForText("Request received for Budget Pro Monthly. No payment is taken here, so your plan stays Free.")
        click("Back")
        waitForText("Free")
        onNodeWithText("Free").assertExists()
    }

    @Test
    fun onlyTheAdminSeesUpgradeRequests() = app {
        launch()
        val buyer = signUp()
        click("Settings")
        click("Budget Pro")
        click("Request Budget Pro Yearly")
        waitForText("Request received")
        click("Back")
        waitForText("Free")
        // The buyer is not an admin, so the requests section is absent.
        onAllNodesWithText("Upgrade requests").assertCountEquals(0)
        click("Sign out")
        try {
            val admin = signUp()
            // Makes the new user the admin. The finally block clears the property even if an
            // assertion fails, so later tests see no admin.
            System.setProperty("budget.backend.admin", admin)
            click("Settings")
            waitForText("Upgrade requests")
            // A request row shows the buyer's email, the product code and the status.
            waitForText("$buyer · budget_pro_yearly · pending")
        } finally {
            System.clearProperty("budget.backend.admin")
        }
    }

    @Test
    fun feedbackIsSentAndStored() = app {
        launch()
        signUp()
        click("Settings")
        // ab is too short. The retyped text has spaces around it, and they must be gone in the
        // stored message.
        type("Your feedback", "ab")
        click("Send feedback")
        waitForText("Tell us a little more.")
        onNodeWithText("Your feedback").performTextClearance()
        type("Your feedback", "  Pots are great  ")
        click("idea")
        click("4★")
        click("Send feedback")
        waitForText("Thanks for your feedback.")
        // single() fails unless the query returns exactly one row, so the rejected short text must
        // not have been stored.
        val stored = AppServices.supabase.from("budget_feedback").select().decodeList<JsonObject>().single()
        assertEquals(
            listOf("idea", "Pots are great", "4", "0.2.8"),
            listOf("category", "message", "rating", "app_version").map { stored[it]!!.jsonPrimitive.content },
        )
    }

    @Test
    fun planLimitMessagesAreRecognised() {
        fun notice(message: String) = planLimitNotice(IllegalStateException(message))
        // The PREMIUM_EXTRA_LOCKED code maps to the generic Premium item label.
        assertEquals("Premium item", notice("PREMIUM_EXTRA_LOCKED: Free plan limit reached")?.featureLabel)
        // When the message gives a number, the notice repeats it.
        assertEquals(
            PlanLimitNotice("budgets", "Your Free plan includes 3 budgets. You have reached that limit."),
            notice("Free plan allows 3 budgets."),
        )
        assertEquals("scheduled items", notice("Free plan limit reached for bills")?.featureLabel)
        // The phrase matches regardless of case, and in this form Budgets is labelled spending
        // pots.
        assertEquals("spending pots", notice("free plan LIMIT reached for Budgets; try later")?.featureLabel)
        assertEquals("saved goals", notice("Free plan limit reached for saved_goals")?.featureLabel)
        // With no feature named, the label falls back to this feature.
        assertEquals("this feature", notice("Free plan limit reached")?.featureLabel)
        // Free plan alone, an unrelated limit message, or no message at all gives null.
        assertNull(notice("Free plan"))
        assertNull(notice("Row limit exceeded"))
        assertNull(planLimitNotice(IllegalStateException()))
    }

    @Test
    fun planLabelsLimitsAndDaysLeft() {
        val now = Instant.parse("2024-03-10T23:30:00Z")
        val trial = BudgetPlan("premium", premiumUntil = "2024-03-12T14:00:00+02:00", entitlementPlan = "premium", entitlementSource = "trial_14d")
        assertEquals("Pro Trial", trial.label())
        // The expiry, at 12:00 UTC, falls two calendar days after now in UTC, so 2 days remain.
        assertEquals(2L, trial.premiumDaysRemaining(now, ZoneOffset.UTC))
        // In UTC+1 it is already the 11th, and the expiry falls on the 12th too.
        assertEquals(1L, trial.premiumDaysRemaining(now, ZoneOffset.ofHours(1)))
        // A premium entitlement from a purchase is labelled Premium, while one from trial_14d is
        // labelled Pro Trial.
        assertEquals("Premium", BudgetPlan("premium", entitlementPlan = "premium", entitlementSource = "purchase").label())
        // A plan named free that still carries the trial source reads Trial expired.
        assertEquals("Trial expired", trial.copy(name = "free").label())
        // Without a trial source, a plan that is not named premium is simply Free.
        assertEquals("Free", BudgetPlan(entitlementPlan = "premium", premiumUntil = "2024-01-01T00:00:00Z").label())
        // Past the expiry the count stops at 0 instead of going negative.
        assertEquals(0L, trial.premiumDaysRemaining(Instant.parse("2024-04-01T00:00:00Z"), ZoneOffset.UTC))
        // An expiry that cannot be parsed gives null.
        assertNull(BudgetPlan(premiumUntil = "soon").premiumDaysRemaining(now))

        // -1 marks a limit as unlimited; a key that is absent allows nothing, even at a count of
        // 0.
        val free = BudgetPlan(limits = mapOf("accounts" to 3, "bills" to -1))
        // allows compares the current count: 2 of 3 may add one more, 3 of 3 may not.
        assertTrue(free.allows("accounts", 2) && !free.allows("accounts", 3))
        assertTrue(free.allows("bills", 500) && free.unlimited("bills"))
        assertTrue(!free.allows("pots", 0))
        // The trial plan has no limits map, yet it allows 99 accounts.
        assertTrue(trial.allows("accounts", 99))
    }
}
