/*
 * Keeps the latest map view and mosque list for a WebView page and carries calls in both
 * directions. Page calls to openMosque and cameraIdle are posted to the main looper before the
 * callbacks run. Native code first stores state with setView and setMosques, then calls flush.
 * Flush pushes that state into the page through evaluateJavascript, but only once pageReady is
 * set, and it skips pushes whose state has not changed.
 */
package dev.cyvinex.salahtime.ui.home

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.gson.Gson
import dev.cyvinex.salahtime.data.LOCATION_MAP_ZOOM
import dev.cyvinex.salahtime.data.MosqueSummary

/** Bridge lets the page open mosque detail, report camera idle and receive setMosques from native. */
internal class MapBridge {
    @Volatile var onOpenMosque: (String) -> Unit = {}
    @Volatile var onCameraIdle: (LatLng, Float, LatLngBounds?) -> Unit = { _, _, _ -> }
    @Volatile var lat: Double = 0.0
    @Volatile var lng: Double = 0.0
    @Volatile var zoom: Float = LOCATION_MAP_ZOOM
    /**
     * Starts as an empty JSON array, so a flush before setMosques sends no mosques.
     */
    @Volatile var mosquesJson: String = "[]"
    var pageReady = false
    private var lastFlush = ""
    private val gson = Gson()
    /**
     * Page-facing methods run on a WebView thread, not the UI thread, so callbacks are re-posted
     * through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    fun setMosques(list: List<MosqueSummary>) {
        // Only serializes the list. The page sees it at the next flush.
        mosquesJson = gson.toJson(list)
    }

    fun setView(center: LatLng, zoomValue: Float) {
        lat = center.latitude
        lng = center.longitude
        zoom = zoomValue
    }

    @JavascriptInterface
    fun openMosque(id: String) {
        main.post { onOpenMosque(id) }
    }

    @JavascriptInterface
    fun cameraIdle(lat: Double, lng: Double, z: Double, north: Double, east: Double, south: Double, west: Double) {
        // Posted to the main looper like openMosque; the bounds are the visible south-west and north-east corners.
        main.post { onCameraIdle(LatLng(lat, lng), z.toFloat(), LatLngBounds(LatLng(south, west), LatLng(north, east))) }
    }

    fun flush(view: WebView, force: Boolean = false) {
        // The page's functions do not exist before load, so pushes wait here. Setting pageReady
        // and then calling a forced flush delivers the held state.
        if (!pageReady) return
        // Combines view and list, for example "21.4,39.8,14.0|[...]", so any change in either
        // triggers a push.
        val sig = "$lat,$lng,$zoom|$mosquesJson"
        // force bypasses this check, because a freshly loaded page holds none of the earlier
        // state.
        if (!force && sig == lastFlush) return
        lastFlush = sig
        // Base64 without line wraps keeps quotes and newlines in the JSON from breaking the
        // single-quoted script literal.
        val b64 = Base64.encodeToString(
            mosquesJson.toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP,
        )
        // Each page function is called only if defined. Parse errors are swallowed inside
        // try/catch.
        view.evaluateJavascript(
            "window.salahtimeSetView && window.salahtimeSetView($lat,$lng,$zoom);" +
                "(function(){try{var j=JSON.parse(atob('$b64'));" +
                "window.salahtimeSetMosques&&window.salahtimeSetMosques(j);}catch(e){}})();",
            null,
        )
    }
}
