package dev.cyvinex.salahtime.ui.home

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.LocationHelper
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary
import dev.cyvinex.salahtime.data.PlaceSuggestion
import dev.cyvinex.salahtime.data.ProminentMosques
import kotlinx.coroutines.Job

internal suspend fun runSearch(
    client: ApiClient,
    pendingLocation: LatLng?,
    searching: MutableState<Boolean>,
    searchError: MutableState<String?>,
    noticeMessage: MutableState<String?>,
    resultCount: MutableState<Int?>,
    focusManager: FocusManager,
    suggestions: MutableState<List<PlaceSuggestion>>,
    suggestJob: MutableState<Job?>,
    showSuggestions: MutableState<Boolean>,
    center: MutableState<LatLng>,
    showResultsOnMap: MutableState<Boolean>,
    resultsPlaceName: MutableState<String?>,
    mosques: MutableState<List<MosqueSummary>>,
    cameraZoom: MutableFloatState,
    cameraBearing: MutableFloatState,
    cameraStep: MutableIntState,
    showingGpsResults: MutableState<Boolean>,
    mosqueCount: MutableIntState,
    nearbyPage: MutableIntState,
    nearbyLeafy: MutableState<Boolean>,
    nearbyFilter: MutableState<String?>,
    cache: MosqueCache,
    nearbyCacheKey: MutableState<String?>,
    query: String,
    filter: String? = null,
) {
    // A blank or whitespace-only query returns before any state changes, so the searching flag is
    // never raised for it.
    val trimmed = query.trim()
    if (trimmed.isEmpty()) {
        return
    }

    // Clears the previous error, notice and count so stale values are not shown while the new
    // search runs.
    setSearching(searching, true)
    setError(searchError, null)
    setNotice(noticeMessage, null)
    setResultCount(resultCount, null)
    dismissSuggestions(focusManager, suggestions, suggestJob, showSuggestions)

    try {
        // The location arguments are null when there is no pending location; the map center is
        // always sent.
        val response = client.service.search(
            trimmed,
            currentCenter(center).latitude,
            currentCenter(center).longitude,
            pendingLocation?.latitude,
            pendingLocation?.longitude,
            filter,
        )
        // A server-reported error is shown, but the returned results are still applied below.
        if (!response.error.isNullOrBlank()) {
            setError(searchError, response.error)
        }
        // Falls back to the current map center when the response has no search center.
        val placeCenter = response.searchCenter?.let { LatLng(it.lat, it.lng) } ?: currentCenter(center)
        val resultList = response.mosques
        val count = response.count
        applySearchResults(pendingLocation, noticeMessage, showResultsOnMap, resultsPlaceName, mosques, searchError, center, cameraZoom, cameraBearing, cameraStep, showingGpsResults, resultCount, mosqueCount, nearbyPage, nearbyLeafy, nearbyFilter, cache, nearbyCacheKey, focusManager, suggestions, suggestJob, showSuggestions, placeCenter, resultList, trimmed, count)
        setNotice(noticeMessage, null)
    } catch (error: Exception) {
        // Uses a fallback message when the exception carries none.
        setError(searchError, error.message ?: "Search failed")
    } finally {
        // Runs on success and on failure, so the searching indicator is always cleared.
        setSearching(searching, false)
    }
}

private fun applyLocationDenied(
    context: Context,
    showPermissionPrompt: MutableState<Boolean>,
    locating: MutableState<Boolean>,
    showGpsSection: MutableState<Boolean>,
    showMapSection: MutableState<Boolean>,
    showListSection: MutableState<Boolean>,
    mosques: MutableState<List<MosqueSummary>>,
    mosqueCount: MutableIntState,
    center: MutableState<LatLng>,
    cameraZoom: MutableFloatState,
    cameraBearing: MutableFloatState,
    cameraStep: MutableIntState,
) {
    setShowPermission(showPermissionPrompt, true)
    setLocating(locating, false)
    setShowGps(showGpsSection, false)
    setShowMap(showMapSection, false)
    setShowList(showListSection, false)
    // Denial also drops the cached location; the GPS-unavailable path below keeps it.
    LocationHelper.clearCached(context)
    // The count is taken from the same list so both stay in step.
    setMosques(mosques, ProminentMosques.list)
    setMosqueCount(mosqueCount, ProminentMosques.list.size)
    // Zoom 2 shows a world-level view around the world center.
    bumpCamera(center, cameraZoom, cameraBearing, cameraStep, LocationHelper.WORLD_CENTER, 2f)
}

private fun applyGpsUnavailable(
    showPermissionPrompt: MutableState<Boolean>,
    locating: MutableState<Boolean>,
    showGpsSection: MutableState<Boolean>,
    showMapSection: MutableState<Boolean>,
    showListSection: MutableState<Boolean>,
    mosques: MutableState<List<MosqueSummary>>,
    mosqueCount: MutableIntState,
    center: MutableState<LatLng>,
    cameraZoom: MutableFloatState,
    cameraBearing: MutableFloatState,
    cameraStep: MutableIntState,
) {
    setShowPermission(showPermissionPrompt, false)
    // Unlike denial, locating stays true and the GPS section stays visible.
    setLocating(locating, true)
    setShowGps(showGpsSection, true)
    setShowMap(showMapSection, false)
    setShowList(showListSection, false)
    setMosques(mosques, ProminentMosques.list)
    setMosqueCount(mosqueCount, ProminentMosques.list.size)
    bumpCamera(center, cameraZoom, cameraBearing, cameraStep, LocationHelper.WORLD_CENTER, 2f)
}
