/*
 * After a short wait, fetches place suggestions biased to the map centre and stores them in the
 * shared suggestions state.
 */
package dev.cyvinex.salahtime.ui.home

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.PlaceSuggestion
import kotlinx.coroutines.delay

internal suspend fun homeScreenAutocomplete(
    api: ApiClient,
    trimmed: String,
    mapCenter: MutableState<LatLng>,
    suggestions: MutableState<List<PlaceSuggestion>>,
) {
    delay(280)
    val res = runCatching {
        api.service.autocomplete(trimmed, mapCenter.value.latitude, mapCenter.value.longitude)
    }.getOrNull()
    // Failure or a missing body leaves an empty list, not stale entries.
    suggestions.value = res?.suggestions.orEmpty()
}
