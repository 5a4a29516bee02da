package com.branera.budget

import android.app.AlarmManager
import android.content.Intent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.v2.runSkikoComposeUiTest
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import com.branera.budget.backend.BackendStandIn
import com.branera.budget.core.AppServices
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

        /** Runs [block] with the stand-in down, then starts a fresh one on the same port. */
        fun withBackendDown(block: () -> Unit) {
            val port = java.net.URI(backend.url).port
            backend.stop()
            try {
                block()
            } finally {
                started = BackendStandIn.start(port)
            }
        }
    }

    val alarmManager get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
    // The updater's hourly check is an alarm too; reminders are the wall-clock ones.
    val alarms get() = alarmManager.scheduledAlarms.filter { it.getType() == AlarmManager.RTC_WAKEUP }

    @Before
    fun signedOut() {
        backend
        runBlocking { AppServices.auth.signOut() }
    }

    /** Runs a Compose UI test on a tall screen, so that the lazy lists compose every row; its
     *  coroutines resume on the UI thread, as on the phone. */
    fun app(block: suspend ComposeUiTest.() -> Unit) = runSkikoComposeUiTest(Size(1024f, 4000f)) { block() }

    fun ComposeUiTest.launch(intent: Intent? = null): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The pots widget refreshes every 30 s for ever, so the clock only moves when a test waits.
        mainClock.autoAdvance = false
        setContent { activity.content!!() }
        return activity
    }

    fun ComposeUiTest.waitForText(
        text: String,
        timeoutMillis: Long = 15_000,
        shown: () -> Boolean = { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() },
    ) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!shown()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("No '$text' in:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            mainClock.advanceTimeBy(50)
            Thread.sleep(20)
        }
    }

    fun ComposeUiTest.click(text: String) {
        // A lazy list that regroups its rows can show a moved row's old copy for a moment, so the
        // click waits until the text names one node.
        waitForText(text) { onAllNodesWithText(text).fetchSemanticsNodes().size == 1 }
        onNodeWithText(text).performClick()
        // Long enough for a closing dialog to be gone before the next click.
        mainClock.advanceTimeBy(500)
    }

    fun ComposeUiTest.type(label: String, value: String) {
        waitForText(label)
        onNodeWithText(label).performTextInput(value)
        mainClock.advanceTimeBy(100)
    }

    /** Creates a new user through the sign-up form and waits for home; returns the email. */
    fun ComposeUiTest.signUp(password: String = "password123"): String {
        val email = "user${++users}.${System.nanoTime()}@example.com"
        click("Create a new account")
        type("Name", "Tester")
        type("Email", email)
        type("Password", password)
        click("CREATE ACCOUNT")
        waitForText("Your money at a glance")
        return email
    }
}
