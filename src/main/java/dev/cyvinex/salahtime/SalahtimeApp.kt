/*
 * Application class that prepares process-wide state before any activity runs: it applies the
 * stored locale, applies the built-in maps key when it is not blank, initializes the Maps SDK,
 * then creates the network monitor and the shared AppContainer. A background coroutine then asks
 * the server for a key and, only when it differs from the built-in one, applies it and marks maps
 * ready so observers of mapsReady can react.
 */
package dev.cyvinex.salahtime

import android.app.Application
import com.google.android.gms.maps.MapsInitializer
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MapsKeyBootstrap
import dev.cyvinex.salahtime.data.NetworkMonitor
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.i18n.LocalePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SalahtimeApp : Application() {

    lateinit var networkMonitor: NetworkMonitor
        private set

    lateinit var container: AppContainer
        private set

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope; work runs on
     * the IO dispatcher.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        LocalePreferences.applyStored(this)
        val baked = "YOUR_MAPS_API_KEY".trim()
        if (baked.isNotBlank()) {
            MapsKeyBootstrap.apply(this, baked)
        }
        MapsInitializer.initialize(applicationContext)
        networkMonitor = NetworkMonitor(this)
        // Built after the built-in key is applied, so its initial mapsReady check runs after that
        // step.
        container = AppContainer(this)

        // Update key from server in background.
        appScope.launch {
            val api = ApiClient(SessionStore(this@SalahtimeApp))
            val resolved = MapsKeyBootstrap.resolveQuick(api)
            // A blank result, or one equal to the built-in key, changes nothing and leaves
            // mapsReady as it was.
            if (resolved.isNotBlank() && resolved != baked) {
                MapsKeyBootstrap.apply(this@SalahtimeApp, resolved)
                container.markMapsReady()
            }
        }
    }
}
