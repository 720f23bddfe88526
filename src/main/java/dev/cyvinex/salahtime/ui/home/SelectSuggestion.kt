/*
 * Handles the user picking an autocomplete place suggestion by forwarding every argument unchanged
 * to runSearch, adding only suggestion.placeId. It writes no state itself, so any change to busy
 * flags, suggestions, the debounce job, the camera or the results comes from runSearch. Because it
 * suspends on runSearch, the calling coroutine waits until that search finishes.
 */
package dev.cyvinex.salahtime.ui.home

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary
import dev.cyvinex.salahtime.data.PlaceSuggestion

import kotlinx.coroutines.Job

/**
 * Parameters are listed in a different order from runSearch's, but every argument is passed by
 * name, so reordering either list changes nothing. Apart from placeId, no field of suggestion is
 * read, and userLatLng is passed on even when it is null.
 */
@Suppress("LongParameterList")
internal suspend fun selectSuggestion(
    query: String,
    suggestion: PlaceSuggestion,
    api: ApiClient,
    userLatLng: LatLng?,
    searchBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    offlineNote: MutableState<String?>,
    resultsRevealTotal: MutableState<Int?>,
    focusManager: FocusManager,
    suggestions: MutableState<List<PlaceSuggestion>>,
    debounceJob: MutableState<Job?>,
    suppressAutocomplete: MutableState<Boolean>,
    mapCenter: MutableState<LatLng>,
    isSignedIn: MutableState<Boolean>,
    accessTier: MutableState<String>,
    mosques: MutableState<List<MosqueSummary>>,
    mapZoom: MutableFloatState,
    labelReferenceZoom: MutableFloatState,
    cameraEpoch: MutableIntState,
    followUser: MutableState<Boolean>,
    resultsRevealLoaded: MutableIntState,
    listVisibleCount: MutableIntState,
    hasCitySearch: MutableState<Boolean>,
    placeName: MutableState<String?>,
    cache: MosqueCache,
    selectedId: MutableState<String?>,
) {
    // The typed query text is kept, and the suggestion's placeId is passed along with it, so
    // runSearch gets the place the user chose rather than only the raw text.
    runSearch(
        query = query,
        placeId = suggestion.placeId,
        api = api,
        userLatLng = userLatLng,
        searchBusy = searchBusy,
        error = error,
        offlineNote = offlineNote,
        resultsRevealTotal = resultsRevealTotal,
        focusManager = focusManager,
        suggestions = suggestions,
        debounceJob = debounceJob,
        suppressAutocomplete = suppressAutocomplete,
        mapCenter = mapCenter,
        isSignedIn = isSignedIn,
        accessTier = accessTier,
        mosques = mosques,
        mapZoom = mapZoom,
        labelReferenceZoom = labelReferenceZoom,
        cameraEpoch = cameraEpoch,
        followUser = followUser,
        resultsRevealLoaded = resultsRevealLoaded,
        listVisibleCount = listVisibleCount,
        hasCitySearch = hasCitySearch,
        placeName = placeName,
        cache = cache,
        selectedId = selectedId,
    )
}
