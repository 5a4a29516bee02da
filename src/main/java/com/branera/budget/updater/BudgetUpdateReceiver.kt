/*
 * Handles two broadcasts: the periodic update check and the package installer's status callback.
 * For ACTION_CHECK it keeps the broadcast alive with goAsync and asks BudgetUpdateRepository for
 * the latest release on an IO coroutine. It posts a notification only when the result is
 * Available; UpToDate and Failure results are dropped without any notice. For
 * ACTION_INSTALL_STATUS it acts only on the pending-user-action status, starting the installer's
 * confirmation screen.
 */
package com.branera.budget.updater

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.branera.budget.MainActivity
import com.branera.budget.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The background update check (fired by BudgetUpdateScheduler's alarm) and the package installer's
 * status callback.
 */
class BudgetUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_CHECK -> {
                // goAsync lets the coroutine outlive onReceive's return; the finally block
                // releases the broadcast whether the fetch succeeds or throws.
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // fetchLatest turns errors into a Failure result, so only an error inside
                        // notify can leave this block by exception.
                        val result = BudgetUpdateRepository().fetchLatest()
                        if (result is UpdateCheckResult.Available) notify(context, result.release)
                    } finally {
                        pending.finish()
                    }
                }
            }
            ACTION_INSTALL_STATUS -> {
                // Any other status is ignored, including the -1 default used when the extra is
                // missing.
                if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // NEW_TASK is needed because a receiver's context, not an activity, starts the
                // screen.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    private fun notify(context: Context, release: BudgetRelease) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does no harm, so this runs before every
        // notice.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        // The fixed NOTIFICATION_ID makes a later notice replace an earlier one instead of
        // stacking.
        manager.notify(
            NOTIFICATION_ID,
            Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_budget)
                .setContentTitle("Budget update available")
                .setContentText("Budget ${release.versionName} is available.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
    }

    companion object {
        const val ACTION_CHECK = "com.branera.budget.updater.CHECK"
        const val ACTION_INSTALL_STATUS = "com.branera.budget.updater.INSTALL_STATUS"
        private const val CHANNEL_ID = "updates"
        private const val NOTIFICATION_ID = 1001
    }
}
