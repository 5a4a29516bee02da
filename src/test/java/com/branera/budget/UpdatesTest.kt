package com.branera.budget

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
class UpdatesTest : AppTestBase() {
    /** Points the stand-in's release feed at [entry] (JSON keys that replace the seed's release). */
    private fun release(entry: String) {
        val file = File.createTempFile("release", ".json").apply { writeText(entry); deleteOnExit() }
        System.setProperty("budget.backend.release", file.path)
    }

    @After
    fun seedRelease() {
        System.clearProperty("budget.backend.release")
    }

    @Test
    fun checkForUpdatesNewerSameAndBackendDown() = app {
        launch()
        signUp()
        click("Settings")
        click("Check for updates")
        waitForText("Budget 0.2.9 is available.")
        waitForText("Install version 0.2.9")
        release("""{"version_code": 14, "version_name": "0.2.8"}""")
        click("Check for updates")
        waitForText("Budget 0.2.8 is up to date.")
        withBackendDown {
            click("Check for updates")
            waitForText("Could not check for updates:")
        }
    }

    @Test
    fun installIsRefusedUnlessSignedAndMatchingTheFeed() = app {
        launch()
        signUp()
        // A large file keeps the download going long enough for the progress message to show.
        val file = File.createTempFile("budget", ".apk").apply { writeBytes(ByteArray(64 shl 20)); deleteOnExit() }
        release("""{"file": "${file.path}"}""")
        click("Settings")
        click("Check for updates")
        click("Install version 0.2.9")
        waitForText("Downloading and verifying Budget 0.2.9")
        waitForText("Update refused: the file is not signed with Budget's signing certificate.")
        // This override replaces the last one, so the file key is gone: the seed's file is served
        // again, but with 64 zeros announced as its hash, which the download's digest does not
        // match.
        release("""{"sha256": "${"0".repeat(64)}"}""")
        click("Check for updates")
        waitForText("Budget 0.2.9 is available.")
        click("Install version 0.2.9")
        waitForText("Update refused: the downloaded file's SHA-256 does not match the release feed.")
    }

    @Test
    fun backgroundCheckIsScheduledOnceAndNotifies() {
        // Two launches check that setup adds no second alarm; single() fails if there are two.
        repeat(2) { Robolectric.buildActivity(MainActivity::class.java).setup() }
        val context = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.intervalMs)
        alarms.fireAlarm(alarm)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val deadline = System.currentTimeMillis() + 15_000
        // The notification can come after the alarm fires, so the loop idles the main looper every
        // 20 ms until one is posted or 15 s pass.
        while (notifications.size() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // "android.text" is the key of Notification.EXTRA_TEXT, the notification's body text.
        assertEquals("Budget 0.2.9 is available.", notifications.allNotifications.single().extras.getString("android.text"))
    }
}
