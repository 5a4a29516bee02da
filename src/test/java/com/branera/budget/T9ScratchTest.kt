package com.branera.budget

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class T9ScratchTest : AppTestBase() {
    @Test
    fun waitLonger() = app {
        launch()
        signUp()
        click("Money")
        click("Add account")
        type("Account name", "Bank")
        click("Save")
        waitForText("Account saved.")
        mainClock.advanceTimeBy(2000)
        click("Add account")
        type("Account name", "Card")
    }

    @Test
    fun clickTwice() = app {
        launch()
        signUp()
        click("Money")
        click("Add account")
        type("Account name", "Bank")
        click("Save")
        waitForText("Account saved.")
        click("Add account")
        println("T9 after first click: " + onAllNodesWithTextCount("Account name"))
        onNodeWithText("Add account").performClick()
        mainClock.advanceTimeBy(100)
        type("Account name", "Card")
    }

    @Test
    fun cancelThenAdd() = app {
        launch()
        signUp()
        click("Money")
        click("Add account")
        click("Cancel")
        mainClock.advanceTimeBy(500)
        click("Add account")
        type("Account name", "Card")
    }

    private fun androidx.compose.ui.test.ComposeUiTest.onAllNodesWithTextCount(t: String) =
        onAllNodes(androidx.compose.ui.test.hasText(t)).fetchSemanticsNodes().size
}
