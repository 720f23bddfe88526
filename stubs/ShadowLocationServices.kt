// Stand-in for the device's fused location provider (Google Play services' LocationServices /
// FusedLocationProviderClient), which Robolectric does not have. Under Robolectric, with
// @Config(shadows = [ShadowLocationServices::class]), LocationServices.getFusedLocationProviderClient
// returns a client that hands the app the position set on the platform LocationManager
// (shadowOf(locationManager).simulateLocation(...) / setLastKnownLocation(...)).
package stubs

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            StubFusedLocation.client(context)

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
            StubFusedLocation.client(activity)
    }
}

/**
 * A FusedLocationProviderClient over the platform LocationManager. Implemented members:
 * getCurrentLocation, getLastLocation (the newest last-known fix of any provider),
 * requestLocationUpdates with a LocationCallback or LocationListener (on a Looper or an Executor;
 * the current fix is delivered at once, then every simulated location), removeLocationUpdates and
 * flushLocations. The others throw UnsupportedOperationException.
 */
object StubFusedLocation {
    /** Live registrations: the app's callback/listener → the platform listener standing for it. */
    private val registrations = HashMap<Any, LocationListener>()

    fun client(context: Context): FusedLocationProviderClient {
        val manager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val handler = InvocationHandler { proxy, method, args -> invoke(manager, proxy, method, args ?: emptyArray()) }
        return Proxy.newProxyInstance(
            FusedLocationProviderClient::class.java.classLoader,
            arrayOf(FusedLocationProviderClient::class.java),
            handler,
        ) as FusedLocationProviderClient
    }

    /** The newest last-known location over all providers, or null. */
    fun currentFix(manager: LocationManager): Location? =
        manager.allProviders
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }

    private fun invoke(manager: LocationManager, proxy: Any, method: Method, args: Array<Any?>): Any? {
        // getCurrentLocation returns the stored last-known fix here, which may be null or stale.
        // The fused client computes a fresh fix instead.
        return when (method.name) {
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "StubFusedLocationProviderClient"
            "getCurrentLocation", "getLastLocation" -> Tasks.forResult(currentFix(manager))
            "requestLocationUpdates" -> {
                val target = args.getOrNull(1)?.takeIf { it is LocationCallback || it is com.google.android.gms.location.LocationListener }
                    ?: args.getOrNull(2)?.takeIf { it is LocationCallback || it is com.google.android.gms.location.LocationListener }
                    ?: throw UnsupportedOperationException("requestLocationUpdates(${method.parameterTypes.joinToString { it.simpleName }})")
                val executor: Executor = when (val a = args.firstOrNull { it is Looper || it is Executor }) {
                    is Executor -> a
                    is Looper -> Handler(a).let { h -> Executor { h.post(it) } }
                    else -> Handler(Looper.getMainLooper()).let { h -> Executor { h.post(it) } }
                }
                requestUpdates(manager, target, executor)
                Tasks.forResult<Void>(null)
            }
            "removeLocationUpdates" -> {
                synchronized(registrations) { registrations.remove(args[0]) }?.let { manager.removeUpdates(it) }
                Tasks.forResult<Void>(null)
            }
            "flushLocations" -> Tasks.forResult<Void>(null)
            else -> throw UnsupportedOperationException("StubFusedLocation does not implement ${method.name}")
        }
    }

    private fun requestUpdates(manager: LocationManager, target: Any, executor: Executor) {
        fun deliver(location: Location) = executor.execute {
            when (target) {
                is LocationCallback -> target.onLocationResult(LocationResult.create(listOf(location)))
                is com.google.android.gms.location.LocationListener -> target.onLocationChanged(location)
            }
        }
        val listener = LocationListener { location -> deliver(location) }
        synchronized(registrations) { registrations.put(target, listener) }?.let { manager.removeUpdates(it) }
        for (provider in manager.allProviders) {
            // Every simulated location of any provider reaches the app (the passive provider would
            // repeat them); the platform listener runs on the main looper and hands over through
            // the app's executor/looper.
            if (provider == LocationManager.PASSIVE_PROVIDER) continue
            // The LocationRequest is ignored here: every provider reports every change (0 ms, 0
            // m). The fused provider instead throttles delivery to the requested interval.
            runCatching { manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper()) }
        }
        // The fused provider reports the current fix soon after a request: do the same.
        currentFix(manager)?.let { deliver(it) }
    }
}
