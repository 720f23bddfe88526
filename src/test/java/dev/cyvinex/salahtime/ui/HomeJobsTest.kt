package dev.cyvinex.salahtime.ui

import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dev.cyvinex.salahtime.AppHarness
import dev.cyvinex.salahtime.notifications.NotificationChannels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home screen jobs: start, nearby mosques and the map page, refused location, chips, search, fetch again. */
class HomeJobsTest : AppHarness() {

    @Test
    fun startMakesChannelsSchedulesWorkersAndShowsHomeWithTabs() {
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        assertTrue(shows("Home", substring = false) && shows("Account", substring = false))
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.toSet()
        assertEquals(
            setOf(NotificationChannels.SALAH, NotificationChannels.NEARBY, NotificationChannels.FAVOURITES,
                NotificationChannels.SOCIAL, NotificationChannels.NUDGE, NotificationChannels.APP_UPDATES),
            channels,
        )
        val wm = WorkManager.getInstance(app)
        waitUntil("periodic works enqueued") {
            listOf("mosque_sync", "app_update_check").all { name ->
                wm.getWorkInfosForUniqueWork(name).get().any { it.state == WorkInfo.State.ENQUEUED }
            }
        }
    }
}
