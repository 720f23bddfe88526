/*
 * Recentres the home map on a freshly fetched GPS position and reloads nearby mosques there. The
 * steps run strictly in order. It clears the search UI and selection, then fetches a location
 * while a fetching flag is raised. It then moves the camera, enables follow mode and finally calls
 * loadNearby, which reads and writes the same shared state holders.
 */
package dev.cyvinex.salahtime.ui.home

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.LOCATION_MAP_ZOOM
import dev.cyvinex.salahtime.data.LocationHelper
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary
import dev.cyvinex.salahtime.data.PlaceSuggestion
import kotlinx.coroutines.Job

/** GPS → camera drop → load nearby (leaves search editing first; user is at centre). */
internal suspend fun locateAndLoadNearby(
    context: Context,
    onUserLocation: (LatLng) -> Unit,
    focusManager: FocusManager,
    suggestions: MutableState<List<PlaceSuggestion>>,
    debounceJob: MutableState<Job?>,
    suppressAutocomplete: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    selectedId: MutableState<String?>,
    fetchingLocation: MutableState<Boolean>,
    showEnableLocationDialog: MutableState<Boolean>,
    hasCitySearch: MutableState<Boolean>,
    mapCenter: MutableState<LatLng>,
    mapZoom: MutableFloatState,
    labelReferenceZoom: MutableFloatState,
    cameraEpoch: MutableIntState,
    followUser: MutableState<Boolean>,
    mosques: MutableState<List<MosqueSummary>>,
    cache: MosqueCache,
    api: ApiClient,
    userLatLng: LatLng?,
    locationDenied: MutableState<Boolean>,
    error: MutableState<String?>,
    offlineNote: MutableState<String?>,
    salahFilter: MutableState<String>,
    loading: MutableState<Boolean>,
    isSignedIn: MutableState<Boolean>,
    canFavorite: MutableState<Boolean>,
    canUpdateTimes: MutableState<Boolean>,
    accessTier: MutableState<String>,
    favoriteIds: MutableState<Set<String>>,
    fetchStatusNote: MutableState<String?>,
    resultsRevealTotal: MutableState<Int?>,
    resultsRevealLoaded: MutableIntState,
    listVisibleCount: MutableIntState,
) {
    exitSearchEditing(focusManager, suggestions, debounceJob, suppressAutocomplete, searchQuery)
    selectedId.value = null
    // The flag is lowered right after the fetch returns and before the null check, so the progress
    // indicator clears whether or not a fix was obtained.
    fetchingLocation.value = true
    val ll = LocationHelper.fetchFreshLocation(context)
    fetchingLocation.value = false
    // With no fix, nothing else changes: the camera, follow mode and current results stay as they
    // were, and only the enable-location dialog is raised.
    if (ll == null) {
        showEnableLocationDialog.value = true
        return
    }
    onUserLocation(ll)
    hasCitySearch.value = false
    // LOCATION_MAP_ZOOM centres tightly on the user; the camera epoch bump lets the map react even if the
    // same point is chosen again.
    bumpCamera(mapCenter, mapZoom, labelReferenceZoom, cameraEpoch, ll, LOCATION_MAP_ZOOM)
    followUser.value = true
    // An empty list, as on first launch, makes this a first page (true). If 12 mosques are already
    // shown, it is false and the load counts as a follow-up page.
    val firstPage = mosques.value.isEmpty()
    // fitCamera is false because bumpCamera has already placed the camera on the user, so the load
    // must not move it again.
    loadNearby(
        cache, api, ll, mapCenter, mosques,
        locationDenied, hasCitySearch,
        error, offlineNote, salahFilter, loading, isSignedIn, canFavorite, canUpdateTimes, accessTier,
        favoriteIds, fetchStatusNote, resultsRevealTotal, resultsRevealLoaded,
        mapZoom, labelReferenceZoom, cameraEpoch, followUser, selectedId, listVisibleCount,
        center = ll,
        firstPage = firstPage,
        fitCamera = false,
    )
}
