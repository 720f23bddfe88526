// Stand-in for the phone's own state under Robolectric: location permission, a location fix on the
// platform LocationManager (which ShadowLocationServices hands to the app as the fused location),
// and a validated internet connection (which data/NetworkMonitor checks before probing the API).
package stubs

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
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
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadow.setDefaultNetworkActive(true)
        shadow.setNetworkCapabilities(network, caps)
        shadow.networkCallbacks.toList().forEach { it.onCapabilitiesChanged(network, caps) }
    }
}
