/*
 * Checks the Insights screen's figures, six-month bar chart, currency converter and error handling
 * against values the test computes itself. Expected sums use the reference rates from seed.json,
 * the same data the test backend serves. Each entry is converted in minor units and rounded before
 * summing, then formatted with the app's formatMoney. The bar check takes a screenshot and
 * measures each bar's pixel height against the largest monthly sum. Test data is written through
 * TransactionsRepository, and the UI is then driven by its visible text.
 */
package com.branera.budget

import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextClearance
import com.branera.budget.backend.BackendStandIn
import com.branera.budget.core.AppServices
import com.branera.budget.transactions.TransactionDraft
import com.branera.budget.transactions.TransactionsRepository
import com.branera.budget.transactions.formatMoney
import com.branera.budget.transactions.minorToInput
import java.math.RoundingMode
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class InsightsTest : AppTestBase() {
    /**
     * One transaction: amount in minor units (10000 is 100.00), how many months before today it is
     * dated, and its category name, or null for none.
     */
    private class Entry(val currency: String, val type: String, val minor: Long, val monthsAgo: Long, val category: String?)

    /**
     * Reads fx_reference.rates from seed.json, one rate per currency code; the !! calls fail the
     * test if the resource or keys are absent.
     */
    private val seedRates = Json.parseToJsonElement(BackendStandIn::class.java.getResource("/seed.json")!!.readText())
        .jsonObject["fx_reference"]!!.jsonObject["rates"]!!.jsonObject

    /** The stand-in's rate: both reference rates divided, to six decimals. */
    private fun rate(from: String, to: String): Double = if (from == to) 1.0 else
        seedRates[to]!!.jsonPrimitive.content.toBigDecimal()
            .divide(seedRates[from]!!.jsonPrimitive.content.toBigDecimal(), 6, RoundingMode.HALF_EVEN).toDouble()

    /**
     * Math.rint rounds halves to even, so a factor of 0.5 turns 3 into 2 (from 1.5) and 5 into 2
     * (from 2.5).
     */
    private fun convert(minor: Long, from: String, to: String) = Math.rint(minor * rate(from, to)).toLong()

    /**
     * Each entry is converted before adding, so rounding happens per entry, not once on the total.
     */
    private fun sum(entries: List<Entry>, type: String, to: String) =
        entries.filter { it.type == type }.sumOf { convert(it.minor, it.currency, to) }

    /**
     * Waits for the value, then requires it to sit under the same parent as the label, so the same
     * amount elsewhere on screen does not pass.
     */
    private fun ComposeUiTest.shows(label: String, value: String) {
        waitForText(value)
        onNodeWithText(label).onParent().assert(hasAnyChild(hasText(value)))
    }

    /** Balance (with the EUR account's opening 100.00), this month's income and spending, and each category. */
    private fun ComposeUiTest.expectFigures(entries: List<Entry>, to: String) {
        // Income, Spent and the categories use only this month's entries. The balance uses every
        // month plus the EUR account's opening 10000 minor units.
        val now = entries.filter { it.monthsAgo == 0L }
        val balance = convert(10000, "EUR", to) + sum(entries, "income", to) - sum(entries, "expense", to)
        shows("Balance", formatMoney(balance, to))
        shows("Income", formatMoney(sum(now, "income", to), to))
        shows("Spent", formatMoney(sum(now, "expense", to), to))
        // Expenses without a category are expected under Uncategorized; each category's row must
        // show its converted total.
        now.filter { it.type == "expense" }.groupBy { it.category ?: "Uncategorized" }.forEach { (name, list) ->
            shows(name, formatMoney(sum(list, "expense", to), to))
        }
    }

    /** Measures each of the six months' income and expense bars against its converted sums. */
    private fun ComposeUiTest.expectBars(entries: List<Entry>, to: String) {
        // Index 0 is five months ago and index 5 is this month, in the chart's left-to-right
        // order.
        val months = (5L downTo 0L).map { ago -> entries.filter { it.monthsAgo == ago }.let { sum(it, "income", to) to sum(it, "expense", to) } }
        // The largest income or expense sum; every bar's expected height is scaled against it.
        val max = months.maxOf { maxOf(it.first, it.second) }
        val d = density.density
        val title = onNodeWithText("Last six months").fetchSemanticsNode().boundsInRoot
        val pixels = onRoot().captureToImage().toPixelMap()
        // Layout offsets in dp, scaled by density: the bars are measured from 8 dp below the title
        // down to a baseline 166 dp lower.
        val top = title.bottom + 8 * d
        val baseline = top + 166 * d
        // The width inside the title's left inset on both sides is split into six equal groups,
        // and each bar is 28% of a group.
        val group = (pixels.width - 2 * title.left) / 6
        val bar = group * 0.28f
        // The pixel just inside the chart's top-left corner is taken as the background colour.
        val background = pixels[title.left.toInt() + 1, top.toInt() + 1]
        months.forEachIndexed { index, (income, expense) ->
            listOf(income to -bar / 2 - 2 * d, expense to bar / 2 + 2 * d).forEach { (value, offset) ->
                val x = (title.left + index * group + group / 2 + offset).toInt()
                // Scanning down, the first non-background pixel is the bar's top; if there is
                // none, the bar has zero height.
                val barTop = (top.toInt() until baseline.toInt()).firstOrNull { pixels[x, it] != background } ?: baseline.toInt()
                // Expected height is value/max of 0.86 × 170 dp, within 2 px. The month holding
                // the largest sum should be 0.86 × 170 × density pixels tall.
                assertEquals(value * 0.86 * 170 * d / max, (baseline - barTop).toDouble(), 2.0)
            }
        }
    }

    @Test
    fun figuresAreConvertedIntoTheDisplayCurrencyAndItIsKept() = app {
        launch()
        signUp()
        click("Money")
        click("Add account")
        type("Account name", "Euro")
        onNodeWithText("Currency").performTextClearance()
        type("Currency", "EUR")
        type("Opening balance", "100")
        click("Save")
        waitForText("Account saved.")
        // The closed dialog's root goes with the next frame; until then it would take a click.
        mainClock.advanceTimeBy(100)
        // This month has SEK 2000.00 in and 300.00 out, plus EUR 40.00 and 20.00 out (the 20.00
        // uncategorized). Earlier, SEK has 500.00 out two months ago and EUR 100.00 in four months
        // ago.
        val entries = listOf(
            Entry("SEK", "income", 200000, 0, "Salary"), Entry("SEK", "expense", 30000, 0, "Food & dining"),
            Entry("EUR", "expense", 4000, 0, "Travel"), Entry("EUR", "expense", 2000, 0, null),
            Entry("SEK", "expense", 50000, 2, "Housing"), Entry("EUR", "income", 10000, 4, "Salary"),
        )
        runBlocking {
            val repo = TransactionsRepository(AppServices.supabase)
            val data = repo.load()
            // Each entry goes to the first account in its currency, dated that many months before
            // today; a category name with no match gives a null id.
            entries.forEach { entry ->
                val draft = TransactionDraft(
                    accountId = data.accounts.first { it.currency == entry.currency }.id, transactionType = entry.type,
                    amountText = entry.minor.minorToInput(), merchant = "", note = "",
                    transactionDate = LocalDate.now().minusMonths(entry.monthsAgo).toString(),
                    categoryId = data.categories.firstOrNull { it.name == entry.category }?.id,
                )
                repo.create(draft, data.accounts)
            }
        }
        click("Insights")
        expectFigures(entries, "SEK")
        expectBars(entries, "SEK")
        // Switching the display currency must reconvert every figure into EUR.
        click("Display currency: SEK")
        click("EUR")
        expectFigures(entries, "EUR")
        // A new activity, as when the app is started again, keeps the choice.
        launch()
        click("Insights")
        // The button label must show the kept choice.
        waitForText("Display currency: EUR")
        expectFigures(entries, "EUR")
    }

    @Test
    fun converterGivesTheStandInRateAndReportsABadAmount() = app {
        launch()
        signUp()
        click("Insights")
        // Clicks wait until the figures have loaded and the converter stays in place.
        waitForText("No expenses this month")
        // The converter's first result is expected as 100 times the SEK to EUR rate, to two
        // decimals.
        click("Convert")
        waitForText("100.00 SEK = %.2f EUR".format(100 * rate("SEK", "EUR")))
        // A comma is read as the decimal point.
        onNodeWithText("Amount").performTextClearance()
        type("Amount", "12,5")
        // 12,5 must be read as 12.5 and converted from USD to CHF.
        click("From: SEK")
        click("USD")
        click("To: EUR")
        click("CHF")
        click("Convert")
        waitForText("12.50 USD = %.2f CHF".format(12.5 * rate("USD", "CHF")))
        onNodeWithText("Amount").performTextClearance()
        type("Amount", ".")
        click("Convert")
        waitForText(runCatching { ".".toDouble() }.exceptionOrNull()!!.message!!)
        // After the error the button must still be enabled.
        onNodeWithText("Convert").assertIsEnabled()
    }

    @Test
    fun refreshReloadsAndAnUnknownCurrencyShowsItsError() = app {
        launch()
        signUp()
        click("Insights")
        waitForText("No expenses this month")
        val repo = TransactionsRepository(AppServices.supabase)
        runBlocking {
            val accounts = repo.load().accounts
            // A 12.00 uncategorized expense is written behind the screen's back, so it only
            // appears after the ↻ reload.
            repo.create(TransactionDraft(
                accountId = accounts.first().id, transactionType = "expense", amountText = "12", merchant = "", note = "",
                transactionDate = LocalDate.now().toString(), categoryId = null,
            ), accounts)
        }
        click("↻")
        waitForText("Uncategorized")
        shows("Uncategorized", "12.00 SEK")
        // An account in XYZ, which the rates lack, makes the next reload fail when converting into
        // SEK.
        runBlocking { repo.addAccount("Odd", "cash", "XYZ", "5") }
        click("↻")
        waitForText("No exchange rate available for XYZ/SEK")
        // The figures from before stay, and the button can try again.
        mainClock.advanceTimeBy(100)
        shows("Uncategorized", "12.00 SEK")
        onNodeWithText("↻").assertIsEnabled()
    }
}
