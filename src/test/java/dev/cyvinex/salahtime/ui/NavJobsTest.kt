package dev.cyvinex.salahtime.ui

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import dev.cyvinex.salahtime.AppHarness
import dev.cyvinex.salahtime.R
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Navigation jobs: the search screen's hand-back to the map, the network banner, info, contact and privacy. */
class NavJobsTest : AppHarness() {

    @SuppressLint("RestrictedApi")
    @Test
    fun searchScreenHandsThePlaceBackToTheMap() {
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        click("Search", substring = false)
        waitFor("Place search")
        type("Search place or mosque", "Sparkbrook")
        // The test's compose dispatcher resumes the app's coroutines on OkHttp's thread, where the
        // navigation back would refuse to run: let that thread count as the main one.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun isMainThread() = true
        })
        try {
            click("Sparkbrook ·")
            waitFor("Fetch again") // back on the home map
        } finally {
            ArchTaskExecutor.getInstance().setDelegate(null)
        }
        waitFor("Masjid al-Huda Sparkbrook")
        waitUntil("the map page has the place's mosques") { "bhm-sparkbrook-al-huda" in mapMosqueIds() }
    }

    @Test
    fun networkBannerWhenOffline() {
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).networkCallbacks.toList().forEach { it.onLost(network) }
        waitFor("You're offline")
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
