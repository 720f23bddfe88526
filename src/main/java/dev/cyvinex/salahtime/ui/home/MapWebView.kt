package dev.cyvinex.salahtime.ui.home

import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import dev.cyvinex.salahtime.data.MosqueSummary

/**
 * Map page shown in a WebView; the view and the mosques are pushed to it through [MapBridge].
 */
@Composable
fun MapWebView(
    modifier: Modifier,
    center: LatLng,
    zoom: Float,
    mosques: List<MosqueSummary>,
    onOpenMosque: (String) -> Unit,
    onCameraIdle: (LatLng, Float, LatLngBounds?) -> Unit = { _, _, _ -> },
) {
    // The bridge survives recomposition, so the factory-created WebView and later updates share
    // one instance. Each recomposition refreshes its callbacks; update hands it the data and flushes.
    val bridge = remember { MapBridge() }
    bridge.onOpenMosque = onOpenMosque
    bridge.onCameraIdle = onCameraIdle

    AndroidView(
        modifier = modifier.clipToBounds(),
        factory = { ctx ->
            WebView(ctx).apply {
                setBackgroundColor(Color.parseColor("#e8ece9"))
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    loadsImagesAutomatically = true
                    @Suppress("DEPRECATION")
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    setCacheMode(WebSettings.LOAD_DEFAULT)
                    safeBrowsingEnabled = true
                }
                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                isNestedScrollingEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                // Keep the parent from stealing gestures while the map is being dragged.
                setOnTouchListener { v, ev ->
                    when (ev.actionMasked) {
                        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                            v.parent?.requestDisallowInterceptTouchEvent(true)
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                            v.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                    false
                }
                webChromeClient = WebChromeClient()
                webViewClient = object : WebViewClient() {
                    // This can fire again on reloads, and force resends the current view and
                    // mosques even if the signature is unchanged from a previous page.
                    override fun onPageFinished(view: WebView, url: String?) {
                        bridge.pageReady = true
                        bridge.flush(view, force = true)
                    }
                }
                // The page reaches native code only under this name, and only through the
                // annotated openMosque and cameraIdle methods.
                addJavascriptInterface(bridge, "SalahtimeAndroid")
                // The Referer header is sent with the initial page request alongside the URL.
                loadUrl(MAP_PAGE_URL, mapOf("Referer" to "https://maps.example/"))
            }
        },
        onReset = { },
        // The block captures the view and the mosques, so it runs again whenever either changes.
        update = { wv ->
            bridge.setView(center, zoom)
            bridge.setMosques(mosques)
            bridge.flush(wv)
        },
    )
}

/**
 * The query parameter is part of the URL, so changing it makes the page load as a distinct URL.
 */
private const val MAP_PAGE_URL =
    "https://maps.example/android-map.html?v=3.0.16"
