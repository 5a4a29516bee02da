package com.branera.budget.reminders

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.time.LocalDate
import java.time.ZoneId

/**
 * One alarm per transaction id, firing ReminderReceiver at the reminder offset before the
 * transaction's date (or its next occurrence still ahead, when it recurs).
 */
object ReminderScheduler {
    fun schedule(context: Context, transactionId: String, merchant: String, transactionDate: String, recurrence: String, offset: String) {
        val base = runCatching { LocalDate.parse(transactionDate) }.getOrNull() ?: return cancel(context, transactionId)
        val before: (LocalDate) -> LocalDate = when (offset) {
            "24h" -> { date -> date.minusDays(1) }
            "1month" -> { date -> date.minusMonths(1) }
            else -> return cancel(context, transactionId)
        }
        fun reminderAt(date: LocalDate) = before(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        var occurrence = base
        var count = 0L
        // Occurrences count from the base date, so a monthly one on the 31st stays at month end.
        while (reminderAt(occurrence) <= System.currentTimeMillis()) {
            count++
            occurrence = when (recurrence) {
                "daily" -> base.plusDays(count)
                "weekly" -> base.plusWeeks(count)
                "monthly" -> base.plusMonths(count)
                // A one-off transaction whose reminder time has passed gets no alarm.
                else -> return cancel(context, transactionId)
            }
        }
        val intent = reminderIntent(context, transactionId)
            .putExtra(ReminderReceiver.EXTRA_LABEL, merchant)
            .putExtra(ReminderReceiver.EXTRA_DATE, occurrence.toString())
            .putExtra(ReminderReceiver.EXTRA_BASE_DATE, transactionDate)
            .putExtra(ReminderReceiver.EXTRA_RECURRENCE, recurrence)
            .putExtra(ReminderReceiver.EXTRA_OFFSET, offset)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .set(AlarmManager.RTC_WAKEUP, reminderAt(occurrence), pendingIntent(context, intent))
    }

    fun cancel(context: Context, id: String) {
        val pending = pendingIntent(context, reminderIntent(context, id))
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
        pending.cancel()
    }

    fun requestPermissionIfNeeded(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }

    // The id sits in the data URI, so each transaction has its own PendingIntent.
    private fun reminderIntent(context: Context, id: String) =
        Intent(context, ReminderReceiver::class.java).setData(Uri.fromParts("budget-reminder", id, null))

    private fun pendingIntent(context: Context, intent: Intent) =
        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
