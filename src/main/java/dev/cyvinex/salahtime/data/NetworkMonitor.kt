/*
 * Publishes a hot StateFlow of network quality by combining ConnectivityManager callbacks with
 * HTTP HEAD probes of the API. Availability and capability changes launch refresh, as does a loop
 * that probes once at start and then every 30 s. refresh sets Offline if the active network lacks
 * validated internet, otherwise probes on IO and publishes Slow or Good. Losing a network sets
 * Offline directly, without probing.
 */
package dev.cyvinex.salahtime.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import dev.cyvinex.salahtime.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Watches ConnectivityManager AND actively probes the API to distinguish a
 * `NET_CAPABILITY_VALIDATED` network that answers promptly from one that is
 * slow or unreachable.
 *
 * Threading: [scope] dispatches probes to IO. The Flow is hot.
 */
class NetworkMonitor(context: Context) {
    private val appContext = context.applicationContext
    /**
     * With a SupervisorJob, one failing launched refresh does not cancel its siblings or the
     * periodic loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val connectivity =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _quality = MutableStateFlow(NetworkQuality.Unknown)
    val quality: StateFlow<NetworkQuality> = _quality.asStateFlow()

    private val probeUrl: String = (
        BuildConfig.API_BASE_URL.trimEnd('/') + "/api/config/public"
    )

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { scope.launch { refresh() } }
        // This ignores whether another network is still active; the next refresh from a callback
        // or the loop replaces this value.
        override fun onLost(network: Network) { _quality.value = NetworkQuality.Offline }
        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities,
        ) { scope.launch { refresh() } }
    }

    init {
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            callback,
        )
        // Probe once at start, then every 30 s while the scope is active.
        scope.launch {
            refresh()
            // delay is cancellable, so the loop ends when the scope is cancelled.
            while (isActive) {
                delay(30_000)
                refresh()
            }
        }
    }

    /** One-shot probe. */
    suspend fun refresh() {
        if (!hasValidatedInternet()) {
            _quality.value = NetworkQuality.Offline
            return
        }
        // refresh is public and may be called from any dispatcher, so the blocking probe is moved
        // to IO here.
        val isSlow = withContext(Dispatchers.IO) { probeSlow() }
        _quality.value = if (isSlow) NetworkQuality.Slow else NetworkQuality.Good
    }

    private fun hasValidatedInternet(): Boolean {
        // This checks the system's active network, not the network passed to a callback.
        val active = connectivity.activeNetwork ?: return false
        val caps = connectivity.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * HEAD probe of the API. Returns true if the request failed, answered outside
     * 200..399, or took longer than [SLOW_PROBE_MS].
     */
    private fun probeSlow(): Boolean {
        val start = System.currentTimeMillis()
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(probeUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = SLOW_PROBE_MS.toInt()
            conn.readTimeout = SLOW_PROBE_MS.toInt()
            conn.requestMethod = "HEAD"
            conn.instanceFollowRedirects = true
            conn.connect()
            val code = conn.responseCode
            conn.disconnect()
            // The budget covers the whole round trip, so it can be exceeded without either timeout
            // firing. For example, a 2000 ms connect plus a 600 ms response gives 2600 > 2500,
            // which is Slow.
            val elapsed = System.currentTimeMillis() - start
            // Redirects are followed, so the code is the final one. A 404 or 500 counts as Slow.
            code !in 200..399 || elapsed > SLOW_PROBE_MS
        } catch (_: Exception) {
            conn?.disconnect()
            // A timeout or any other exception counts as Slow, not Offline.
            true
        }
    }

    companion object {
        /** End-to-end probe budget in milliseconds. */
        const val SLOW_PROBE_MS = 2500L
    }
}
