/*
 * Posts a salah reminder when an alarm broadcast arrives, then reschedules the salah alarms.
 * onReceive reads the prayer key, label and time from the intent extras and calls goAsync so the
 * broadcast outlives onReceive. On an IO coroutine it reads the current preferences, checks that
 * the prayer is enabled, shows the notification and calls SalahAlarmScheduler.rescheduleAll.
 */
package dev.cyvinex.salahtime.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.SalahtimeApp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/**
 * Fires when a salah reminder alarm triggers.
 */
class SalahAlarmReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_PRAYER = "prayer"
        const val EXTRA_LABEL = "label"
        const val EXTRA_TIME = "time"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        // With no prayer key the broadcast is ignored, while a missing label falls back to the
        // prayer key.
        val prayer = intent.getStringExtra(EXTRA_PRAYER) ?: return
        val label = intent.getStringExtra(EXTRA_LABEL) ?: prayer
        val time24 = intent.getStringExtra(EXTRA_TIME) ?: ""

        val app = context.applicationContext as SalahtimeApp
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val state = app.container.notificationPrefs.flow.first()
                // A disabled prayer returns early, which skips both the notification and the
                // reschedule.
                if (!app.container.notificationPrefs.isSalahEnabled(state, prayer)) return@launch

                val title = context.getString(R.string.notif_salah_title, label)
                val body = context.getString(R.string.notif_salah_body, label, time24)
                NotificationHelper.show(
                    context = context,
                    channelId = NotificationChannels.SALAH,
                    notificationId = prayer.hashCode(),
                    title = title,
                    body = body,
                )
                // Reschedule all salah alarms
                SalahAlarmScheduler(
                    context,
                    app.container.notificationPrefs,
                    app.container.api,
                ).rescheduleAll()
            } finally {
                // Runs on every exit, including the early return and any exception, so the goAsync
                // result is always finished.
                pendingResult.finish()
            }
        }
    }
}
