// Stand-in for the phone's own state under Robolectric: location permission, a location fix on the
// platform LocationManager (which ShadowLocationServices hands to the app as the fused location),
// a validated internet connection (which data/NetworkMonitor checks before probing the API), and
// compositions on the main thread (phoneRecomposer).
package stubs

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

object StubDevice {
    /** Whitechapel, east London: the seed's London mosques are within a few km. */
    const val LONDON_LAT = 51.5195
    const val LONDON_LNG = -0.0597

    fun grantLocationPermission(app: Application) {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    /**
     * A rule, inside the Compose test rule, under which the app's windows compose with their own
     * recomposer on the main thread, as on a phone: the test rule's own recomposer runs on a test
     * dispatcher that resumes the app's coroutines on whichever thread finished their network call.
     * Frames come from [MainLooperFrames] (Robolectric's Choreographer, unpaused, would never let
     * the looper idle while an animation runs).
     */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    val phoneRecomposer = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = WindowRecomposerPolicy.withFactory(
                WindowRecomposerFactory { view -> view.createLifecycleAwareWindowRecomposer(Dispatchers.Main + MainLooperFrames) },
            ) { base.evaluate() }
        }
    }

    /** The display's frames: one every 16 ms of the main looper's clock. */
    private object MainLooperFrames : MonotonicFrameClock {
        override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R =
            suspendCancellableCoroutine { co ->
                val handler = Handler(Looper.getMainLooper())
                val frame = Runnable { co.resumeWith(runCatching { onFrame(System.nanoTime()) }) }
                handler.postDelayed(frame, 16)
                co.invokeOnCancellation { handler.removeCallbacks(frame) }
            }
    }

    /** Location on, and a GPS fix at [lat],[lng] (last known, and delivered to listeners). */
    fun setLocation(app: Application, lat: Double, lng: Double, accuracy: Float = 8f) {
        val manager = app.getSystemService(LocationManager::class.java)
        val shadow = shadowOf(manager)
        shadow.setLocationEnabled(true)
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        shadow.simulateLocation(fix)
    }

    /**
     * A validated Wi-Fi connection as the active network, announced to the registered network
     * callbacks (as the system does when a network comes up).
     */
    fun setOnline(app: Application) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(manager)
        val network = manager.activeNetwork ?: ShadowNetwork.newInstance(100)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // What the system reports for a validated Wi-Fi network; NetworkRequest.Builder asks for
        // the NOT_* ones by default, so callbacks registered for internet match it.
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
        ).forEach { shadowOf(caps).addCapability(it) }
        shadow.setDefaultNetworkActive(true)
        shadow.setNetworkCapabilities(network, caps)
        // Every registered callback gets only onCapabilitiesChanged here, whatever its request
        // asked for. When a network comes up, Android calls onAvailable before
        // onCapabilitiesChanged, and only on callbacks whose request the network satisfies.
        shadow.networkCallbacks.toList().forEach { it.onCapabilitiesChanged(network, caps) }
    }
}
