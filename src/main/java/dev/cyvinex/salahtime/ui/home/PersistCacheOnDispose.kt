/*
 * Saves the shown mosque list and the map camera to the cache when the effect that returned this
 * object is disposed. The state holders are read at disposal time, not at construction, so the
 * latest values are the ones saved.
 */
package dev.cyvinex.salahtime.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary

internal class PersistCacheOnDispose(
    private val mosques: MutableState<List<MosqueSummary>>,
    private val mapCenter: MutableState<LatLng>,
    private val mapZoom: MutableFloatState,
    private val labelReferenceZoom: MutableFloatState,
    private val cache: MosqueCache,
    private val hasCitySearch: MutableState<Boolean>,
    private val selectedId: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // An empty list skips the write, so whatever was cached before stays in place.
        if (mosques.value.isNotEmpty()) {
            // Example: zoom 12 with a label reference zoom of 14 is stored as 14, while zoom 16
            // stays 16.
            persistCache(
                cache = cache,
                labelReferenceZoomState = labelReferenceZoom,
                hasCitySearchState = hasCitySearch,
                selectedIdState = selectedId,
                nearby = mosques.value,
                center = mapCenter.value,
                // The stored zoom never goes below the label reference zoom.
                zoom = mapZoom.floatValue.coerceAtLeast(labelReferenceZoom.floatValue),
            )
        }
    }
}
