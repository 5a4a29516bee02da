/*
 * Checks that a first launch shows the sign-in screen, with its sign-in button and the Budget
 * title displayed.
 */
package com.branera.budget

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class StartTest : AppTestBase() {
    @Test
    fun showsSignInScreen() = app {
        launch()
        waitForText("SIGN IN WITH BRANERA")
        onNodeWithText("Budget").assertIsDisplayed()
    }
}
