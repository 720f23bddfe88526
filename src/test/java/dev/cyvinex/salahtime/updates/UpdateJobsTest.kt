/*
 * Tests the update flow against the stub server's app-version record. publish() overwrites four
 * keys of that record, and the @After hook sets code 365 and version 3.1.1 again after each test.
 * One test checks the home banner and that pressing Later snoozes it, even when the container
 * checks again. One test runs AppUpdateWorker directly, checks its notification and Download
 * intent, and then checks that a snooze stops a second notification. One test checks the account
 * screen's manual check before and after a newer release.
 */
package dev.cyvinex.salahtime.updates

import android.Manifest
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import dev.cyvinex.salahtime.AppHarness
import dev.cyvinex.salahtime.SalahtimeApp
import dev.cyvinex.salahtime.account.button
import dev.cyvinex.salahtime.account.freshInstall
import dev.cyvinex.salahtime.account.member
import dev.cyvinex.salahtime.account.onServer
import dev.cyvinex.salahtime.account.openAccount
import dev.cyvinex.salahtime.account.postedNotifications
import dev.cyvinex.salahtime.account.press
import dev.cyvinex.salahtime.account.text
import dev.cyvinex.salahtime.account.title
import dev.cyvinex.salahtime.notifications.NotificationChannels
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 18: a newer release shows the banner (snoozed by "Later"), the worker's notification, the account's check. */
class UpdateJobsTest : AppHarness() {
    @Before
    fun newInstall() {
        freshInstall()
        // The permission is granted up front because the worker test expects a notification to be
        // posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationChannels.ensureAll(app)
    }

    @After
    fun noNewRelease() = publish(365, "3.1.1")

    /** The server's app-version file (stubs/app-version.json) as a new release would change it. */
    private fun publish(code: Int, version: String) = onServer {
        // The cast lets putAll change the map the server serves. Only versionCode, version, apkUrl
        // and message are replaced, and any other keys keep their values.
        @Suppress("UNCHECKED_CAST")
        (appVersion as MutableMap<String, Any?>).putAll(
            mapOf("versionCode" to code, "version" to version, "apkUrl" to "downloads/salahtime-$version.apk", "message" to "Faster maps."),
        )
    }

    @Test
    fun banner_showsANewerRelease_laterSnoozesIt() {
        // Code 366 is one above the 365 that the @After hook sets, so the app sees a newer
        // release.
        publish(366, "3.2.0")
        device()
        launch()
        waitFor("Update available: 3.2.0")
        assertTrue(shows("Faster maps."))
        press("Later")
        waitUntil("banner hidden") { !shows("Update available: 3.2.0") }
        assertTrue(AppUpdatePrefs.isSnoozed(app))

        // Back in the foreground while snoozed, the check keeps it hidden.
        val container = (app as SalahtimeApp).container
        // A fresh check while snoozed must leave appUpdate null. settle(200) gives the UI time to
        // react before the banner is checked.
        runBlocking { container.refreshAppUpdate() }
        settle(200)
        assertNull(container.appUpdate.value)
        assertFalse(shows("Update available: 3.2.0"))
    }

    @Test
    fun worker_notifiesANewerRelease_notWhileSnoozed() {
        publish(366, "3.2.0")
        // Each call builds a new worker and runs doWork() in place, with no WorkManager
        // scheduling.
        fun runWorker() = runBlocking { TestListenableWorkerBuilder<AppUpdateWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val n = postedNotifications().single()
        assertEquals(NotificationChannels.APP_UPDATES, n.channelId)
        assertEquals("Update available: version 3.2.0", n.title)
        assertEquals("Faster maps.", n.text)
        assertEquals("Download", n.actions.single().title)
        // The action's data is the published apkUrl, downloads/salahtime-3.2.0.apk, placed after
        // the API base.
        assertEquals(
            "https://dev.prayer-app.example/downloads/salahtime-3.2.0.apk",
            shadowOf(n.actions.single().actionIntent).savedIntent.dataString,
        )

        // Clearing the first notification means the isEmpty() check below concerns only the second
        // run.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        AppUpdatePrefs.snooze(app)
        // While snoozed the worker still returns success; it just posts nothing.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(postedNotifications().isEmpty())
    }

    @Test
    fun accountCheck_upToDateThenANewerRelease() {
        member("Update User")
        device()
        launch()
        openAccount("Update User")
        press("Check for updates")
        waitFor("You have the latest version.")

        // Publishing between two presses shows that each press asks the server again and does not
        // reuse the first answer.
        publish(366, "3.2.0")
        press("Check for updates")
        waitFor("Version 3.2.0 is available.")
        button("Download update")
    }
}
