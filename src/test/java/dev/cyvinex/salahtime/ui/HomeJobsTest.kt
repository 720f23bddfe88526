package dev.cyvinex.salahtime.ui

import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performImeAction
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dev.cyvinex.salahtime.AppHarness
import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.data.ProminentMosques
import dev.cyvinex.salahtime.notifications.NotificationChannels
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Mosque
import stubs.StubDevice
import stubs.StubState

/** Home screen jobs: start, nearby mosques and the map page, refused location, chips, search, fetch again, show more, camera idle. */
class HomeJobsTest : AppHarness() {

    @Test
    fun startMakesChannelsSchedulesWorkersAndShowsHomeWithTabs() {
        device()
        launch()
        // Waits for the nearest mosque so startup has run before channels and work are read.
        waitFor("Whitechapel Central Masjid")
        assertTrue(shows("Home", substring = false) && shows("Account", substring = false))
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.toSet()
        assertEquals(
            setOf(NotificationChannels.SALAH, NotificationChannels.NEARBY, NotificationChannels.FAVOURITES,
                NotificationChannels.SOCIAL, NotificationChannels.NUDGE, NotificationChannels.APP_UPDATES),
            channels,
        )
        val wm = WorkManager.getInstance(app)
        // Periodic work is enqueued asynchronously, so it is polled.
        waitUntil("periodic works enqueued") {
            listOf("mosque_sync", "app_update_check").all { name ->
                wm.getWorkInfosForUniqueWork(name).get().any { it.state == WorkInfo.State.ENQUEUED }
            }
        }
    }

    @Test
    fun nearbyMosquesNearestFirstAndHandedToTheMap() {
        device()
        launch()
        // Expected list: every mosque within 5 km of the device, nearest first.
        val expected = synchronized(server.state) {
            server.state.mosques.values
                .map { it to StubState.distanceM(StubDevice.LONDON_LAT, StubDevice.LONDON_LNG, it.lat, it.lng) }
                .filter { it.second <= 5_000 }.sortedBy { it.second }.map { it.first }
        }
        val names = expected.map { it.name }
        // Waits for every name, since the list can appear in parts.
        waitUntil("all nearby mosques listed") { shownTexts().count { it in names } == names.size }
        // On-screen order must equal distance order.
        assertEquals(names, shownTexts().filter { it in names })
        // The map page gets the same ids in the same order.
        assertEquals(expected.map { it.id }, mapMosqueIds())
    }

    @Test
    fun refusedLocationShowsFamousMosquesAndBanner() {
        device(location = null)
        launch()
        // The permission prompt is refused as well as no fix being given.
        refuseLocation()
        waitFor(app.getString(R.string.location_denied_banner))
        assertTrue(shows(ProminentMosques.list.first().name))
        // No nearby result shows when location is refused.
        assertFalse(shows("Whitechapel Central Masjid"))
    }

    @Test
    fun prayerChipReloadsThatPrayersTimes() {
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        val held = synchronized(server.state) { server.state.mosque("ldn-whitechapel-central").times.mapValues { it.value.jamaah } }
        val (chip, line) = listOf("Fajr" to "fajr", "Dhuhr" to "dhuhr", "Asr" to "asr", "Maghrib" to "maghrib", "Isha" to "isha")
            .map { (label, key) -> label to "$label · ${held[key]}" }
            .first { !shows(it.second) }
        click(chip, substring = false)
        waitFor(line)
    }

    @Test
    fun homeSearchSuggestsPlacesAndShowsTheirMosques() {
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        // A typed query, sent with the keyboard's search action.
        type("Search a city or place", "Bradford")
        compose.onAllNodes(hasSetTextAction()).onFirst().performImeAction()
        waitFor("Masjid Bilal Manningham")
        settle()
        // An error note would contain "thread" or "failed".
        assertFalse(shownTexts().any { "thread" in it || "failed" in it }) // no error note
        click("Clear", substring = false)
        type("Search a city or place", "Birm")
        // "Birm" brings suggestions, and the region line marks one has arrived.
        waitFor("England, United Kingdom")
        click("Birmingham", substring = false)
        waitFor("Masjid al-Huda Sparkbrook")
        // Choosing a place replaces the earlier results.
        assertFalse(shows("Masjid Bilal Manningham"))
    }

    @Test
    fun fetchAgainShowMoreAndCameraIdleReload() {
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        // 21 more mosques within 2.5 km: 28 nearby, more than a page of 20.
        val added = (1..21).map { i ->
            Mosque("ldn-extra-$i", "Extra Masjid %02d".format(i), "$i Test Row", "London", null, 51.5195 + i * 0.001, -0.0597, ZoneId.of("Europe/London"))
        }
        // The extras are removed in finally so later tests see the seeded set.
        synchronized(server.state) { added.forEach { server.state.mosques[it.id] = it } }
        try {
            click("Fetch again")
            waitFor("Extra Masjid 01")
            waitUntil("a page of 20 listed") { shows("Show more") }
            settle() // the fetched list is published in chunks of six
            // The farthest mosque falls past the first page of 20.
            assertFalse(shows("Masjid an-Noor Poplar")) // the farthest
            tap("Show more")
            waitFor("Masjid an-Noor Poplar")
        } finally {
            synchronized(server.state) { added.forEach { server.state.mosques.remove(it.id) } }
        }
        // The map page reports the camera settled over Birmingham.
        bridge("cameraIdle", 52.4735, -1.8575, 14.0, 52.49, -1.83, 52.45, -1.88)
        waitFor("Small Heath Islamic Centre", timeoutMs = 15_000)
    }
}
