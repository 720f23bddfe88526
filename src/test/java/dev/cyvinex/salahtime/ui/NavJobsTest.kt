/*
 * Drives the launched app through three UI paths and checks each by waiting for shown text: a
 * place picked on the search screen returns to the home map with that place's mosques, the offline
 * banner appears only after the network is reported lost and goes once it is back, and the Account
 * tab's privacy, about and contact pages open.
 */
package dev.cyvinex.salahtime.ui

import android.net.ConnectivityManager
import dev.cyvinex.salahtime.AppHarness
import dev.cyvinex.salahtime.R
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubDevice

/** Navigation jobs: the search screen's hand-back to the map, the network banner, info, contact and privacy. */
class NavJobsTest : AppHarness() {

    @Test
    fun searchScreenHandsThePlaceBackToTheMap() {
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        click("Search", substring = false)
        waitFor("Place search")
        type("Search place or mosque", "Sparkbrook")
        click("Sparkbrook ·")
        waitFor("Fetch again") // back on the home map
        waitFor("Masjid al-Huda Sparkbrook")
        // Text on screen does not show that the map page itself loaded the place, so this polls
        // the map's mosque ids until the Sparkbrook mosque's id is among them.
        waitUntil("the map page has the place's mosques") { "bhm-sparkbrook-al-huda" in mapMosqueIds() }
    }

    @Test
    fun networkBannerOnlyWhileOffline() {
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        settle()
        // settle() runs first so this sees the screen after pending work, not just the first
        // frame.
        assertFalse(shows("You're offline") || shows("Slow connection"))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        shadowOf(cm).setDefaultNetworkActive(false)
        // Going offline takes two steps: the default network is marked inactive, and every
        // registered callback hears onLost; toList() lets the loop run over a snapshot of the
        // callbacks.
        shadowOf(cm).networkCallbacks.toList().forEach { it.onLost(network) }
        waitFor("You're offline")
        // setOnline reports a validated Wi-Fi network to the same callbacks, which is what should
        // clear the banner.
        StubDevice.setOnline(app)
        waitUntil("the banner goes") { !shows("You're offline") }
    }

    @Test
    fun infoContactAndPrivacyScreensOpen() {
        device()
        launch()
        click("Account", substring = false)
        tap("Privacy", substring = false)
        tap(app.getString(R.string.section_view_privacy))
        waitFor("We collect only what is needed")
        click("About", substring = false)
        waitFor("Discover mosques")
        click("Contact", substring = false)
        waitFor(app.getString(R.string.contact_email_support))
    }
}
