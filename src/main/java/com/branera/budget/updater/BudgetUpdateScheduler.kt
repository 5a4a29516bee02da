/*
 * Registers an inexact repeating alarm that broadcasts ACTION_CHECK to BudgetUpdateReceiver. The
 * first check comes about an hour after the call, and later ones come about every half day.
 */
package com.branera.budget.updater

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** Schedules the periodic background update check once; later calls find the alarm in place. */
object BudgetUpdateScheduler {
    fun ensure(context: Context) {
        val intent = Intent(context, BudgetUpdateReceiver::class.java)
            .setAction(BudgetUpdateReceiver.ACTION_CHECK)
        // With FLAG_NO_CREATE, a matching PendingIntent for this intent and request code 0 is
        // returned, or null if none exists. A non-null result therefore means the alarm is already
        // set, so repeated calls schedule nothing new.
        val existing = PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )
        if (existing != null) return
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
            AlarmManager.INTERVAL_HALF_DAY,
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE),
        )
    }
}
