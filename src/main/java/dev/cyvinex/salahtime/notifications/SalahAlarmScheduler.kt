/*
 * Turns the stored notification settings and the server's prayer times for the last known location
 * into one broadcast alarm per enabled prayer. Each alarm is delivered to SalahAlarmReceiver with
 * the prayer's name, label and time. rescheduleAll first cancels the alarms of all five prayers,
 * so it can safely be called after any settings change. Each prayer's PendingIntent has a fixed
 * request code, so cancel and set always address the same alarm. Each alarm is set for a single
 * time, with no repeat.
 */
package dev.cyvinex.salahtime.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.LocationHelper
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.coroutines.flow.first

/**
 * Sets one alarm per enabled prayer at the server's prayer time less that prayer's lead minutes.
 * Its callers launch it with no handler, so every failure is logged and swallowed.
 */
class SalahAlarmScheduler(
    context: Context,
    private val prefs: NotificationPrefs,
    private val api: ApiClient,
) {
    private val appContext = context.applicationContext
    private val alarmManager = appContext.getSystemService(AlarmManager::class.java)

    suspend fun rescheduleAll() {
        try {
            val state = prefs.flow.first()
            // Cancelling comes before the enabled checks, so turning off the master or salah
            // switch leaves no alarm behind. Extras take no part in PendingIntent matching, so the
            // null label and time still match the alarms that were set.
            PRAYERS.forEach { alarmManager.cancel(pendingIntent(it, null, null)) }
            if (!state.masterEnabled || !state.salahAll) return

            val cached = LocationHelper.readCached(appContext)
            // Location uses the stored coordinates first, then the cached device fix. With
            // neither, the method returns after the cancel and sets no alarms.
            val lat = state.lastLat ?: cached?.latitude ?: return
            val lng = state.lastLng ?: cached?.longitude ?: return
            val tz = state.lastTimezone ?: TimeZone.getDefault().id
            // An unknown zone id falls back to the device zone for the trigger math, but the raw
            // tz string is still the one sent to the server.
            val zone = runCatching { ZoneId.of(tz) }.getOrDefault(ZoneId.systemDefault())

            val times = api.service.prayerTimes(lat, lng, tz).times
            val now = ZonedDateTime.now(zone)
            for (prayer in PRAYERS) {
                if (!prefs.isSalahEnabled(state, prayer)) continue
                // A prayer missing from the server's list, or one whose time does not parse, is
                // skipped while the other prayers are still set.
                val row = times.firstOrNull { it.prayer == prayer } ?: continue
                val time = runCatching { LocalTime.parse(row.localTime) }.getOrNull() ?: continue
                // Example: Fajr at 05:12 with 10 lead minutes gives 05:02 today. If it is now
                // 06:00, that time has passed, so the next line moves it to 05:02 tomorrow.
                var trigger = now.with(time).withSecond(0).withNano(0)
                    .minusMinutes(prefs.leadMinutes(state, prayer).toLong())
                if (!trigger.isAfter(now)) trigger = trigger.plusDays(1)
                setAlarm(trigger.toInstant().toEpochMilli(), pendingIntent(prayer, row.label, row.localTime))
            }
        } catch (e: Exception) {
            Log.w(TAG, "reschedule failed: ${e.message}")
        }
    }

    private fun setAlarm(triggerAtMillis: Long, pi: PendingIntent) {
        // Below Android 12, exact alarms need no permission. From Android 12 on, without the
        // exact-alarm permission the inexact call is used, and the system may deliver it late.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
        if (exact) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
        }
    }

    /** The same request code and target for a prayer every time, so a later call replaces or cancels it. */
    private fun pendingIntent(prayer: String, label: String?, time: String?): PendingIntent {
        val intent = Intent(appContext, SalahAlarmReceiver::class.java).apply {
            putExtra(SalahAlarmReceiver.EXTRA_PRAYER, prayer)
            if (label != null) putExtra(SalahAlarmReceiver.EXTRA_LABEL, label)
            if (time != null) putExtra(SalahAlarmReceiver.EXTRA_TIME, time)
        }
        // The request code is REQUEST_CODE_BASE plus the prayer's index, so fajr gets 7100 and
        // isha gets 7104.
        return PendingIntent.getBroadcast(
            appContext,
            REQUEST_CODE_BASE + PRAYERS.indexOf(prayer),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private companion object {
        const val TAG = "SalahAlarmScheduler"
        const val REQUEST_CODE_BASE = 7100
        /**
         * The order sets each prayer's request code. Reordering this list moves alarms to other
         * codes, and any alarms under the old codes would not be cancelled.
         */
        val PRAYERS = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")
    }
}
