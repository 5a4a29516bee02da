package com.branera.budget

import android.content.Intent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.branera.budget.backend.BackendStandIn
import com.branera.budget.core.AppServices
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the backend stand-in once per JVM, points the app at it, and drives MainActivity's content.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    companion object {
        private var started: BackendStandIn? = null
        private var users = 0

        val backend: BackendStandIn
            get() = started ?: BackendStandIn.start().also {
                started = it
                System.setProperty("budget.supabase.url", it.url)
                System.setProperty("budget.fx.url", "${it.url}/fx")
            }
    }

    @Before
    fun signedOut() {
        backend
        runBlocking { AppServices.auth.signOut() }
    }

    fun ComposeUiTest.launch(intent: Intent? = null): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        setContent { activity.content!!() }
        return activity
    }

    fun ComposeUiTest.waitForText(text: String, timeoutMillis: Long = 15_000) =
        waitUntil(timeoutMillis = timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeUiTest.click(text: String) {
        waitForText(text)
        onNodeWithText(text).performClick()
    }

    /** Creates a new user through the sign-up form and waits for home; returns the email. */
    fun ComposeUiTest.signUp(password: String = "password123"): String {
        val email = "user${++users}.${System.nanoTime()}@example.com"
        click("Create a new account")
        onNodeWithText("Name").performTextInput("Tester")
        onNodeWithText("Email").performTextInput(email)
        onNodeWithText("Password").performTextInput(password)
        onNodeWithText("CREATE ACCOUNT").performClick()
        waitForText("Your money at a glance")
        return email
    }
}
