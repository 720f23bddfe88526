/*
 * Checks SalahAlarmScheduler against the shared StubServer. It reads location, timezone, switches
 * and leads from NotificationPrefs, fetches times through the app's API client, and sets one
 * AlarmManager alarm per enabled prayer. Robolectric's shadow AlarmManager records each alarm.
 * Each alarm's intent carries the prayer key and served time, so the test can recompute the
 * expected trigger from them.
 */
package dev.cyvinex.salahtime.rules

import android.app.AlarmManager
import androidx.test.core.app.ApplicationProvider
import dev.cyvinex.salahtime.SalahtimeApp
import dev.cyvinex.salahtime.notifications.NotificationPrefsState
import dev.cyvinex.salahtime.notifications.SalahAlarmReceiver
import dev.cyvinex.salahtime.notifications.SalahAlarmScheduler
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The prayer alarms: each enabled prayer at the server's time less its lead, tomorrow once today's has passed. */
@RunWith(RobolectricTestRunner::class)
class SalahAlarmRulesTest {
    /**
     * The stub server is started once for the class and stopped after its last test.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() { StubServer.startShared() }

        @AfterClass @JvmStatic
        fun stopServer() = StubServer.stopShared()
    }

    @Test
    fun alarmAtTimeLessLead_rolledToTomorrowWhenPassed_allCancelledWhenOff() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<SalahtimeApp>()
        val prefs = app.container.notificationPrefs
        // A place on the equator where it is now about 13:15 (its own offset): fajr and dhuhr
        // have passed today, asr, maghrib and isha have not.
        val now = Instant.now()
        // Current UTC minute of the day, e.g. 10:00 UTC gives 600.
        val minuteOfDay = (now.epochSecond / 60 % 1440).toInt()
        // Offset that makes local time 13:15, kept within -720..+719 minutes: at 600, floorMod(795
        // - 600 + 720, 1440) - 720 = 195, i.e. UTC+3:15.
        val offsetMin = Math.floorMod(13 * 60 + 15 - minuteOfDay + 720, 1440) - 720
        val zone = ZoneOffset.ofTotalSeconds(offsetMin * 60)
        val leads = mapOf("fajr" to 30, "dhuhr" to 5, "asr" to 15, "maghrib" to 10)
        prefs.update {
            // lastLng = offset / 4 places the spot at 1° of longitude per 4 minutes of offset,
            // keeping its sun in step with the chosen zone; isha is switched off, so four alarms
            // are expected.
            NotificationPrefsState(
                salahIsha = false, lastLat = 0.0, lastLng = offsetMin / 4.0, lastTimezone = zone.id,
                salahLeadFajr = 30, salahLeadDhuhr = 5, salahLeadAsr = 15, salahLeadMaghrib = 10,
            )
        }
        val scheduler = SalahAlarmScheduler(app, prefs, app.container.api)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        scheduler.rescheduleAll()

        // Alarms are keyed by each saved intent's EXTRA_PRAYER, so the key set must be exactly the
        // four enabled prayers.
        val byPrayer = alarms.scheduledAlarms.associateBy {
            shadowOf(it.operation).savedIntent.getStringExtra(SalahAlarmReceiver.EXTRA_PRAYER)!!
        }
        assertEquals(leads.keys, byPrayer.keys)
        val today = now.atZone(zone).toLocalDate()
        for ((prayer, alarm) in byPrayer) {
            val served = LocalTime.parse(shadowOf(alarm.operation).savedIntent.getStringExtra(SalahAlarmReceiver.EXTRA_TIME)!!)
            val trigger = Instant.ofEpochMilli(alarm.triggerAtMs)
            // The trigger's local time must equal the served time less the lead, e.g. a served
            // 15:30 with lead 15 gives 15:15.
            assertEquals(prayer, served.minusMinutes(leads.getValue(prayer).toLong()), trigger.atZone(zone).toLocalTime())
            assertTrue(prayer, trigger.isAfter(now) && trigger.isBefore(now.plus(Duration.ofDays(1))))
            // Fajr and dhuhr are before 13:15, so their alarms fall tomorrow; the others fall
            // today.
            val day = if (prayer == "fajr" || prayer == "dhuhr") today.plusDays(1) else today
            assertEquals(prayer, day, trigger.atZone(zone).toLocalDate())
        }

        // With all off, rescheduling removes the alarms already set, not just skips new ones.
        prefs.setSalahAll(false)
        scheduler.rescheduleAll()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
