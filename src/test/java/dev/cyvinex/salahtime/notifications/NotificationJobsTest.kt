/*
 * Checks notification settings, the prayer alarms, the reminder receiver and the mosque sync
 * worker under Robolectric. Setup adds a fresh install, the notification permission and the
 * channels. alarms() reads AlarmManager's scheduled alarms back through their saved intents, and
 * prefs reads the stored settings from the app container. The settings test drives the UI, while
 * the other two call the receiver and the worker directly and inspect the posted notifications.
 */
package dev.cyvinex.salahtime.notifications

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import dev.cyvinex.salahtime.AppHarness
import dev.cyvinex.salahtime.SalahtimeApp
import dev.cyvinex.salahtime.account.freshInstall
import dev.cyvinex.salahtime.account.member
import dev.cyvinex.salahtime.account.openAccount
import dev.cyvinex.salahtime.account.postedNotifications
import dev.cyvinex.salahtime.account.press
import dev.cyvinex.salahtime.account.toggleBeside
import dev.cyvinex.salahtime.account.text
import dev.cyvinex.salahtime.account.title
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 15-17: notification settings and the alarms, the prayer reminder, the sync worker's notifications. */
class NotificationJobsTest : AppHarness() {
    /**
     * A getter, so each read goes through the current app's container.
     */
    private val prefs get() = (app as SalahtimeApp).container.notificationPrefs

    @Before
    fun newInstall() {
        freshInstall()
        // Granted at install (or on first start), and the channels made at the first start.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Needed by the receiver and worker tests, which post notifications without launching the
        // app.
        NotificationChannels.ensureAll(app)
    }

    /** The salah alarms set now, by prayer: the time the reminder fires and the prayer time it names. */
    private fun alarms(): Map<String, Pair<Long, String?>> =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.associate { a ->
            val i = shadowOf(a.operation).savedIntent
            // Keyed by the prayer extra, so a second alarm for the same prayer would replace the
            // first in the map.
            i.getStringExtra(SalahAlarmReceiver.EXTRA_PRAYER)!! to (a.triggerAtTime to i.getStringExtra(SalahAlarmReceiver.EXTRA_TIME))
        }

    @Test
    fun settings_persistAndRescheduleThePrayerAlarms() {
        member("Alarm User")
        device()
        launch()
        openAccount("Alarm User")
        press("Notifications")

        toggleBeside("Isha")
        waitUntil("isha off and its alarm gone") {
            // Turning Isha off must both store the flag and cancel its alarm, leaving the other
            // four prayers.
            runBlocking { !prefs.flow.first().salahIsha } && alarms().keys == setOf("fajr", "dhuhr", "asr", "maghrib")
        }

        // Fajr's first lead chip row comes first: remind 15 minutes before Fajr.
        press("15 min")
        // The trigger time, read in the stored zone, must equal the named prayer time less 15
        // minutes; e.g. a Fajr time of 05:30 must fire at 05:15.
        waitUntil("fajr 15 min before") {
            val (at, time) = alarms().getValue("fajr")
            val zone = ZoneId.of(runBlocking { prefs.flow.first() }.lastTimezone ?: "UTC")
            Instant.ofEpochMilli(at).atZone(zone).toLocalTime() == LocalTime.parse(time).minusMinutes(15)
        }
        val stored = runBlocking { prefs.flow.first() }
        assertEquals(15, stored.salahLeadFajr)
        assertFalse(stored.salahIsha)
        // Asr's lead is untouched by the Fajr chip and stays at 10.
        assertEquals(10, stored.salahLeadAsr)
        assertEquals(TimeZone.getDefault().id, stored.lastTimezone) // the phone's zone, stored with its position
        // Every rescheduled alarm must lie in the future.
        assertTrue(alarms().values.all { it.first > System.currentTimeMillis() })
    }

    @Test
    fun prayerAlarm_postsItsReminder_unlessThatPrayerIsOff() {
        // Sends the extras an alarm would carry straight to the receiver.
        fun fire(prayer: String, label: String, time: String) = app.sendBroadcast(
            Intent(app, SalahAlarmReceiver::class.java)
                .putExtra(SalahAlarmReceiver.EXTRA_PRAYER, prayer)
                .putExtra(SalahAlarmReceiver.EXTRA_LABEL, label)
                .putExtra(SalahAlarmReceiver.EXTRA_TIME, time),
        )
        fire("asr", "Asr", "14:10")
        waitUntil("the reminder") { postedNotifications().isNotEmpty() }
        val n = postedNotifications().single()
        assertEquals(NotificationChannels.SALAH, n.channelId)
        assertEquals("Time for Asr", n.title)
        assertEquals("Asr at 14:10", n.text)

        // Maghrib is switched off in the stored settings before its alarm fires, so only Isha's
        // reminder may appear.
        runBlocking { prefs.setSalahPrayer("maghrib", false) }
        fire("maghrib", "Maghrib", "16:00")
        fire("isha", "Isha", "19:30")
        waitUntil("isha's reminder") { postedNotifications().any { it.title == "Time for Isha" } }
        // Isha's reminder shows the broadcasts ran; settling first keeps the Maghrib check from
        // passing merely because its broadcast had not been handled yet.
        settle()
        assertFalse(postedNotifications().any { it.title == "Time for Maghrib" })
    }

    @Test
    fun syncWorker_postsWhatItsDeltaCallsFor_once() {
        // Another member posts the schedule changes, so the worker sees changes made by someone
        // other than Sync User.
        val other = member("Other Member")
        val token = member("Sync User")
        // Sync User follows Whitechapel as a favourite and Shadwell by subscription; each route
        // must yield its own notification.
        http("POST", "api/favorites", """{"mosqueId":"ldn-whitechapel-central"}""", token)
        http("PUT", "api/notification-subscriptions", """{"mosqueId":"ldn-shadwell-jamia","enabled":true}""", token)
        // Another member, at each mosque, updates its Asr time.
        http("POST", "api/mosques/ldn-whitechapel-central/schedule",
            """{"prayer":"asr","jamaahTime":"14:20","location":{"latitude":51.5178,"longitude":-0.0652}}""", other)
        http("POST", "api/mosques/ldn-shadwell-jamia/schedule",
            """{"prayer":"asr","jamaahTime":"14:25","location":{"latitude":51.5113,"longitude":-0.0568}}""", other)

        // The worker is built and run in-process, outside WorkManager's scheduling.
        fun runWorker() = runBlocking { TestListenableWorkerBuilder<MosqueSyncWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val posted = postedNotifications()
        // All of the posted notifications use the SOCIAL channel.
        assertEquals(setOf(NotificationChannels.SOCIAL), posted.map { it.channelId }.toSet())
        assertEquals(
            setOf("Whitechapel Central Masjid has new prayer times.", "Shadwell Jamia Masjid has new prayer times."),
            posted.map { it.text }.toSet(),
        )

        // The next run starts from the saved cursor: the same changes are not announced again.
        app.getSystemService(android.app.NotificationManager::class.java).cancelAll()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(postedNotifications().isEmpty())
    }
}
