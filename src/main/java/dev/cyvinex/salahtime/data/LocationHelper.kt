/*
 * Wraps Android location permission checks, settings navigation and a small SharedPreferences
 * cache around the fused location provider. The permission checks gate fetchFreshLocation, which
 * runs a one-shot current-location request under an 8-second timeout and returns null on denial,
 * timeout or failure. currentPayload swaps in a caller fallback when that happens and stamps the
 * time. Each fix from the one-shot request or from watchLocation is cached as floats, and
 * watchLocation hands back a function the caller must invoke to stop updates.
 */
package dev.cyvinex.salahtime.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

object LocationHelper {
    private const val PREFS = "salahtime_location"
    private const val KEY_LAT = "lat"
    private const val KEY_LNG = "lng"
    /**
     * On expiry, withTimeoutOrNull cancels the request and fetchFreshLocation returns null instead
     * of waiting longer.
     */
    private const val LOCATION_TIMEOUT_MS = 8_000L

    val WORLD_CENTER = LatLng(0.0, 0.0)
    const val WORLD_ZOOM = 2f

    fun hasFineLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun hasCoarseLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun hasAnyLocation(context: Context): Boolean = hasFineLocation(context) || hasCoarseLocation(context)

    /**
     * Location counts as on when either the GPS or the network provider is enabled; other
     * providers are not checked.
     */
    fun isSystemLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun openAppSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun openLocationSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * With permission granted but the device switch off, the switch is the blocker, so system
     * location settings open; in every other case the app's details page opens, where permission
     * can be granted.
     */
    fun openBestLocationSettings(context: Context) {
        if (hasAnyLocation(context) && !isSystemLocationEnabled(context)) {
            openLocationSettings(context)
        } else {
            openAppSettings(context)
        }
    }

    fun clearCached(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_LAT)
            .remove(KEY_LNG)
            .apply()
    }

    fun readCached(context: Context): LatLng? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Both keys must exist, so the 0f defaults below are never returned as a real location.
        if (!prefs.contains(KEY_LAT) || !prefs.contains(KEY_LNG)) return null
        return LatLng(
            prefs.getFloat(KEY_LAT, 0f).toDouble(),
            prefs.getFloat(KEY_LNG, 0f).toDouble(),
        )
    }

    /**
     * Values are stored as Float, which keeps only about 7 significant digits, so a read-back
     * coordinate can differ slightly from the Double written.
     */
    fun writeCached(context: Context, latLng: LatLng) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat(KEY_LAT, latLng.latitude.toFloat())
            .putFloat(KEY_LNG, latLng.longitude.toFloat())
            .apply()
    }

    /**
     * The accuracy is a fixed default, not a measured value, and the timestamp is taken when this
     * is called.
     */
    fun payloadFrom(latLng: LatLng, accuracy: Double = 50.0): LocationPayload =
        LocationPayload(
            latitude = latLng.latitude,
            longitude = latLng.longitude,
            accuracy = accuracy,
            timestamp = System.currentTimeMillis(),
        )

    /**
     * Even when the fallback is used, the payload carries the current time, so it looks as recent
     * as a fresh fix.
     */
    suspend fun currentPayload(context: Context, fallback: LatLng): LocationPayload {
        val fresh = fetchFreshLocation(context)
        return payloadFrom(fresh ?: fallback)
    }

    suspend fun fetchFreshLocation(context: Context): LatLng? {
        if (!hasAnyLocation(context)) return null
        val client = LocationServices.getFusedLocationProviderClient(context)
        return withTimeoutOrNull(LOCATION_TIMEOUT_MS) {
            requestCurrentLocation(client, Priority.PRIORITY_HIGH_ACCURACY, context)
        }
    }

    /**
     * This returns the same result as fetchFreshLocation, which repeats this permission check
     * itself.
     */
    suspend fun currentLatLng(context: Context): LatLng? {
        if (!hasAnyLocation(context)) return null
        return fetchFreshLocation(context)
    }

    /**
     * Uses [getCurrentLocation] only, never [getLastLocation].
     */
    @SuppressLint("MissingPermission")
    private suspend fun requestCurrentLocation(
        client: FusedLocationProviderClient,
        priority: Int,
        context: Context,
    ): LatLng? =
        suspendCancellableCoroutine { cont ->
            val cancellationTokenSource = CancellationTokenSource()
            // Cancellation from either the caller or the timeout cancels the pending Play services
            // request through the token.
            cont.invokeOnCancellation { cancellationTokenSource.cancel() }
            client
                .getCurrentLocation(priority, cancellationTokenSource.token)
                .addOnSuccessListener { location ->
                    val latLng = location?.let { LatLng(it.latitude, it.longitude) }
                    // Only non-null fixes overwrite the cache, so a null result leaves the
                    // previous cached point in place.
                    if (latLng != null) writeCached(context, latLng)
                    // A null fix and a failed task both resume with null, so callers cannot tell
                    // them apart.
                    cont.resume(latLng)
                }
                .addOnFailureListener { cont.resume(null) }
        }

    @SuppressLint("MissingPermission")
    fun watchLocation(context: Context, onUpdate: (LatLng) -> Unit): () -> Unit {
        val client = LocationServices.getFusedLocationProviderClient(context)
        // Updates are asked for about every 4 s, never faster than every 2 s, and only after
        // moving at least 12 m.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 4_000L)
            .setMinUpdateIntervalMillis(2_000L)
            .setMinUpdateDistanceMeters(12f)
            .build()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result may batch several fixes; only the newest is used.
                val location = result.lastLocation ?: return
                val latLng = LatLng(location.latitude, location.longitude)
                writeCached(context, latLng)
                onUpdate(latLng)
            }
        }
        // Using the main looper means onUpdate runs on the main thread.
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        // Until this returned function is called, updates and cache writes continue.
        return { client.removeLocationUpdates(callback) }
    }
}
