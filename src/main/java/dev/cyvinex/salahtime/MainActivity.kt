/*
 * Entry activity that, on each creation, reports tester activation, ensures notification channels,
 * starts background setup on an IO coroutine and then sets the Compose UI rooted at SalahtimeNav
 * with the shared container. The background steps run in order inside one coroutine: schedule the
 * mosque sync worker, re-arm all salah alarms, schedule the update worker, then check for an
 * update. onResume repeats only the update check, so appUpdate is refreshed each time the activity
 * returns to the foreground.
 */
package dev.cyvinex.salahtime

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import dev.cyvinex.salahtime.data.TesterActivation
import dev.cyvinex.salahtime.notifications.MosqueSyncWorker
import dev.cyvinex.salahtime.notifications.NotificationChannels
import dev.cyvinex.salahtime.notifications.SalahAlarmScheduler
import dev.cyvinex.salahtime.ui.SalahtimeNav
import dev.cyvinex.salahtime.ui.theme.SalahtimeTheme
import dev.cyvinex.salahtime.updates.AppUpdateWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as SalahtimeApp
        TesterActivation.reportIfSignedIn(this, app.container.api, app.container.sessionStore)
        // Channels are created on the main thread before the coroutine below is launched, so they
        // exist before any scheduling work in it runs.
        NotificationChannels.ensureAll(this)
        // Scheduling and the network check run off the main thread; because they share one
        // coroutine, the update check waits until alarm rescheduling has returned.
        CoroutineScope(Dispatchers.IO).launch {
            MosqueSyncWorker.schedule(this@MainActivity, app.container.notificationPrefs)
            SalahAlarmScheduler(
                this@MainActivity,
                app.container.notificationPrefs,
                app.container.api,
            ).rescheduleAll()
            AppUpdateWorker.schedule(this@MainActivity)
            app.container.refreshAppUpdate()
        }
        setContent {
            SalahtimeTheme {
                Surface(Modifier.fillMaxSize()) {
                    SalahtimeNav(app.container)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val app = application as SalahtimeApp
        // On first launch this runs alongside the check started in onCreate, since onResume
        // follows onCreate; whichever finishes last decides the value of appUpdate.
        CoroutineScope(Dispatchers.IO).launch {
            app.container.refreshAppUpdate()
        }
    }
}
