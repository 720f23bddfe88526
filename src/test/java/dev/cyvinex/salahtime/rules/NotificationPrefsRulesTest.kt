/*
 * Checks NotificationPrefs, which stores notification settings in a Preferences DataStore and
 * exposes them as a flow of NotificationPrefsState. isSalahEnabled and leadMinutes judge a state
 * snapshot passed in, not the store itself. Each test starts from a cleared store, writes through
 * the setters or update, then reads back with flow.first(), so each assertion sees the committed
 * state.
 */
package dev.cyvinex.salahtime.rules

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stored notification settings: defaults, which prayers are on, and the allowed lead times (notifications/NotificationPrefs.kt). */
@RunWith(RobolectricTestRunner::class)
class NotificationPrefsRulesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val prefs = NotificationPrefs(app)

    /**
     * The DataStore is a file-level extension property, reached through its generated getter on
     * NotificationPrefsKt. If that property is renamed or moved, this lookup throws and every test
     * fails in setup.
     */
    @Before
    fun emptyStore() = runBlocking {
        // The app's one DataStore outlives a test in the same sandbox; start each test from an empty file.
        val getter = Class.forName("dev.cyvinex.salahtime.notifications.NotificationPrefsKt")
            .getDeclaredMethod("getNotificationDataStore", Context::class.java).apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (getter.invoke(null, app) as DataStore<Preferences>).edit { it.clear() }
        // Ends the runBlocking block with Unit so the method returns void, as JUnit requires of a
        // @Before method; edit would otherwise return Preferences.
        Unit
    }

    @Test
    fun defaults_beforeAnythingIsStored() = runBlocking {
        val s = prefs.flow.first()
        // Every switch defaults to on except nearbyUpdates and masjidNudge.
        assertTrue(s.masterEnabled && s.salahAll && s.salahFajr && s.salahIsha)
        assertTrue(s.favouriteStale && s.favouriteUpdatedByOther)
        assertFalse(s.nearbyUpdates)
        assertFalse(s.masjidNudge)
        // Every prayer's lead starts at 10 minutes, and the last location and delta cursor start
        // null.
        assertEquals(List(5) { 10 }, listOf(s.salahLeadFajr, s.salahLeadDhuhr, s.salahLeadAsr, s.salahLeadMaghrib, s.salahLeadIsha))
        assertNull(s.lastLat)
        assertNull(s.deltaSince)
    }

    @Test
    fun salahEnabled_needsMasterAndAllAndThePrayersOwnSwitch() = runBlocking {
        prefs.setSalahPrayer("asr", false)
        var s = prefs.flow.first()
        assertTrue(prefs.isSalahEnabled(s, "fajr"))
        assertFalse(prefs.isSalahEnabled(s, "asr"))
        // "jummah" reads as off under these settings even though the master and all switches are
        // on.
        assertFalse(prefs.isSalahEnabled(s, "jummah"))
        prefs.setSalahAll(false)
        s = prefs.flow.first()
        // The copy forces fajr's own switch on, yet it stays off, so salahAll gates each prayer
        // regardless of its own switch.
        assertFalse(prefs.isSalahEnabled(s.copy(salahFajr = true), "fajr"))
        // Turning all back on turns each prayer back on.
        prefs.setSalahAll(true)
        assertTrue(prefs.isSalahEnabled(prefs.flow.first(), "asr"))
        prefs.setMaster(false)
        // The master switch off overrides all, even for fajr, which was never switched off.
        assertFalse(prefs.isSalahEnabled(prefs.flow.first(), "fajr"))
    }

    @Test
    fun leadMinutes_clampedToTheAllowedSet() = runBlocking {
        // leadMinutes gives 5 for a stored 1, 30 for 60 and 10 for 20, keeps 15, and gives isha's
        // untouched default of 10.
        prefs.setSalahLead("fajr", 1)
        prefs.setSalahLead("dhuhr", 60)
        prefs.setSalahLead("asr", 20)
        prefs.setSalahLead("maghrib", 15)
        var s = prefs.flow.first()
        assertEquals(listOf(5, 30, 10, 15, 10), listOf("fajr", "dhuhr", "asr", "maghrib", "isha").map { prefs.leadMinutes(s, it) })
        // A stored value outside the set reads back as itself but counts as 10.
        prefs.update { it.copy(salahLeadIsha = 7) }
        s = prefs.flow.first()
        assertEquals(7, s.salahLeadIsha)
        assertEquals(10, prefs.leadMinutes(s, "isha"))
    }
}
