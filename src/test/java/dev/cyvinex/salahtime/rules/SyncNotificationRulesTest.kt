/*
 * Runs MosqueSyncWorker against the shared StubServer for a signed-in demo user and checks which
 * notification channels it posts to under each setting. The worker reads settings and last
 * location from NotificationPrefs and fetches changes since the stored deltaSince cursor with the
 * session token. It posts on the matching channels, then stores the new cursor; a refused call
 * returns retry. Server state is shared with the server's thread, so every read or write of it
 * happens inside synchronized(s).
 */
package dev.cyvinex.salahtime.rules

import android.Manifest
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import dev.cyvinex.salahtime.SalahtimeApp
import dev.cyvinex.salahtime.notifications.MosqueSyncWorker
import dev.cyvinex.salahtime.notifications.NotificationChannels
import dev.cyvinex.salahtime.notifications.NotificationPrefsState
import kotlinx.coroutines.flow.first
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
import stubs.User

/** Which notifications the sync worker posts for each delta type and setting, and when it retries (notifications/MosqueSyncWorker.kt). */
@RunWith(RobolectricTestRunner::class)
class SyncNotificationRulesTest {
    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubServer.startShared() }

        @AfterClass @JvmStatic
        fun stopServer() = StubServer.stopShared()
    }

    @Test
    fun eachDeltaTypePostsOnItsChannelOnlyWhenSwitchedOn() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<SalahtimeApp>()
        // Grants POST_NOTIFICATIONS and creates the channels before any run, so the shadow
        // NotificationManager records the worker's posts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationChannels.ensureAll(app)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val prefs = app.container.notificationPrefs
        val s = server.state
        // The demo user favours a mosque another member just updated and a stale one, and stands at
        // a mosque with no times (nearby stale, and a nudge).
        val (user, token) = synchronized(s) {
            val user = s.userByEmail("demo@salahtime.example")!!
            user.favorites += listOf("ldn-whitechapel-central", "ldn-stepney-green")
            // A second user's "updated" event on a favourite is what the
            // favourite-updated-by-other setting reacts to.
            val other = User(s.newId("u"), "other@salahtime.example", null, "Other", true, "email").also { s.users[it.id] = it }
            s.addEvent(s.mosque("ldn-whitechapel-central"), other, "updated")
            user to s.newToken(user)
        }
        app.container.sessionStore.setAccessToken(token)
        // Each run clears the user's reported-stale and nudged sets and all notifications, so
        // stale and nudge deltas fire again and only this run's channels are counted.
        suspend fun run(settings: NotificationPrefsState): Pair<ListenableWorker.Result, Set<String>> {
            synchronized(s) { user.reportedStale.clear(); user.nudged.clear() }
            nm.cancelAll()
            // update ignores the stored state, so fields not set here, deltaSince included, return
            // to NotificationPrefsState defaults on each run.
            prefs.update { settings.copy(lastLat = 51.5272, lastLng = -0.0553) }
            val result = TestListenableWorkerBuilder<MosqueSyncWorker>(app).build().doWork()
            return result to shadowOf(nm).allNotifications.map { it.channelId }.toSet()
        }

        // Only favouriteUpdatedByOther and nearbyUpdates are on, so SOCIAL and NEARBY are
        // expected.
        val first = run(NotificationPrefsState(favouriteUpdatedByOther = true, favouriteStale = false, nearbyUpdates = true, masjidNudge = false))
        assertEquals(ListenableWorker.Result.success(), first.first)
        assertEquals(setOf(NotificationChannels.SOCIAL, NotificationChannels.NEARBY), first.second)
        // A successful run stores the server's last sequence number as the new cursor.
        assertEquals(synchronized(s) { s.lastSeq.toString() }, prefs.flow.first().deltaSince)

        // The opposite switches give the opposite channels, FAVOURITES and NUDGE.
        val second = run(NotificationPrefsState(favouriteUpdatedByOther = false, favouriteStale = true, nearbyUpdates = false, masjidNudge = true))
        assertEquals(setOf(NotificationChannels.FAVOURITES, NotificationChannels.NUDGE), second.second)

        val allOn = NotificationPrefsState(nearbyUpdates = true, masjidNudge = true)
        // The master switch off posts nothing even with every other switch on.
        assertTrue(run(allOn.copy(masterEnabled = false)).second.isEmpty())

        // A refused call (an expired session) is retried; the cursor stays where it was.
        app.container.sessionStore.setAccessToken("expired")
        // The cursor is set to "0" for this run, and after the refused call it still reads "0".
        val refused = run(allOn.copy(deltaSince = "0"))
        assertEquals(ListenableWorker.Result.retry(), refused.first)
        assertTrue(refused.second.isEmpty())
        assertEquals("0", prefs.flow.first().deltaSince)
    }
}
