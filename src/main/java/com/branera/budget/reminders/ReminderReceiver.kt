package com.branera.budget.reminders

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.branera.budget.R

/**
 * Posts the reminder set by ReminderScheduler, titled with the transaction's label, and sets the
 * next one when the transaction recurs.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.data?.schemeSpecificPart ?: return
        val label = intent.getStringExtra(EXTRA_LABEL) ?: "Payment"
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_DEFAULT))
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_budget)
            .setContentTitle(label)
            .setContentText("Due ${intent.getStringExtra(EXTRA_DATE)}")
            .setAutoCancel(true)
            .build()
        manager.notify(id.hashCode(), notification)
        val recurrence = intent.getStringExtra(EXTRA_RECURRENCE) ?: "none"
        if (recurrence != "none") {
            ReminderScheduler.schedule(context, id, label, intent.getStringExtra(EXTRA_BASE_DATE).orEmpty(), recurrence, intent.getStringExtra(EXTRA_OFFSET).orEmpty())
        }
    }

    companion object {
        const val CHANNEL = "budget_reminders"
        const val EXTRA_LABEL = "label"
        const val EXTRA_DATE = "date"
        const val EXTRA_BASE_DATE = "base_date"
        const val EXTRA_RECURRENCE = "recurrence"
        const val EXTRA_OFFSET = "offset"
    }
}
