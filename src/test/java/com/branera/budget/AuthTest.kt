/*
 * Covers sign-up, sign-in and session restore through the UI. A too-short password keeps the
 * sign-up form open. A signed-out user is checked for email format and wrong credentials before
 * signing in successfully. A new activity skips sign-in for a saved session.
 */
package com.branera.budget

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class AuthTest : AppTestBase() {
    @Test
    fun shortPasswordKeepsTheForm() = app {
        launch()
        click("Create a new account")
        type("Name", "Tester")
        type("Email", "short@example.com")
        type("Password", "12345")
        click("CREATE ACCOUNT")
        waitForText("Password must be at least 8 characters")
        // CREATE ACCOUNT still being shown proves the form stayed open.
        waitForText("CREATE ACCOUNT")
    }

    @Test
    fun signUpSignOutSignInAndRestore() = app {
        launch()
        val email = signUp()
        click("Settings")
        click("Sign out")
        // bob is not a valid email, so the form's own check reports it.
        type("Email", "bob")
        type("Password", "password123")
        click("SIGN IN WITH BRANERA")
        waitForText("Enter a valid email address")
        // Fields are cleared before retyping because text input appends.
        onNodeWithText("Email").performTextClearance()
        type("Email", email)
        onNodeWithText("Password").performTextClearance()
        type("Password", "wrong-password")
        click("SIGN IN WITH BRANERA")
        waitForText("Invalid login credentials")
        onNodeWithText("Password").performTextClearance()
        type("Password", "password123")
        click("SIGN IN WITH BRANERA")
        waitForText("Your money at a glance")
    }

    @Test
    fun newActivityRestoresTheSession() = app {
        launch()
        signUp()
        // A new activity, as when the app is started again: no sign-in is asked for.
        launch()
        waitForText("Your money at a glance")
    }
}
