package dev.cyvinex.salahtime.ui.home

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary
import dev.cyvinex.salahtime.data.PlaceSuggestion
import kotlinx.coroutines.Job

private fun markMosqueTimesFresh(
    mosques: MutableState<List<MosqueSummary>>,
    mapCenter: MutableState<LatLng>,
    zoomLevel: MutableFloatState,
    minimumZoom: MutableFloatState,
    cache: MosqueCache,
    citySearchActive: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    mosqueId: String,
) {
    val current = mosques.value
    // Only the matching id changes. An unknown id still persists an unchanged list.
    val updated = current.map { summary ->
        if (summary.id == mosqueId) {
            summary.copy(timesStatus = "fresh", timesStale = false, timesMissing = false)
        } else {
            summary
        }
    }
    setMosques(mosques, updated)
    persistCache(
        cache = cache,
        minimumZoom = minimumZoom,
        citySearchActive = citySearchActive,
        selectedId = selectedId,
        mosques = mosques.value,
        center = mapCenter.value,
        zoom = zoomLevel.floatValue.coerceAtLeast(minimumZoom.floatValue),
    )
}

private fun restoreMapFromCache(
    cache: MosqueCache,
    mapCenter: MutableState<LatLng>,
    minimumZoom: MutableFloatState,
    citySearchActive: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    loadedOnce: MutableState<Boolean>,
    zoomLevel: MutableFloatState,
) {
    // With no snapshot, every state keeps its current value.
    val cached = cache.loadSnapshot() ?: return
    setMapCenter(mapCenter, LatLng(cached.centerLat, cached.centerLng))
    // Both zoom states start from the snapshot's label reference zoom.
    setZoomLevel(zoomLevel, cached.labelReferenceZoom)
    setMinimumZoom(minimumZoom, cached.labelReferenceZoom)
    setHasCitySearch(citySearchActive, cached.hasCitySearch)
    setSelectedId(selectedId, cached.selectedId)
    // Restored state counts as not dirty.
    setMapDirty(loadedOnce, false)
}

@Suppress("LongParameterList")
private suspend fun applySearchResults(
    userLocation: LatLng,
    statusNote: MutableState<String?>,
    hasFullAccess: MutableState<Boolean>,
    accountRole: MutableState<String>,
    mosques: MutableState<List<MosqueSummary>>,
    notice: MutableState<String?>,
    mapCenter: MutableState<LatLng>,
    zoomLevel: MutableFloatState,
    minimumZoom: MutableFloatState,
    levelOneSearchFloor: MutableIntState,
    loadedOnce: MutableState<Boolean>,
    levelOneLoadingProgress: MutableState<Int?>,
    levelOneTotalEstimate: MutableIntState,
    visibleCount: MutableIntState,
    citySearchActive: MutableState<Boolean>,
    selectedPlaceName: MutableState<String?>,
    cache: MosqueCache,
    selectedId: MutableState<String?>,
    focusManager: FocusManager,
    suggestions: MutableState<List<PlaceSuggestion>>,
    suggestionJob: MutableState<Job?>,
    suggestionsOpen: MutableState<Boolean>,
    searchCenter: LatLng,
    results: List<MosqueSummary>,
    placeName: String? = null,
    searchTotalEstimate: Int? = null,
) {
    setStatusNote(statusNote, null)
    // The cap applies only to accounts without full access whose role is exactly "guest".
    val trimmedResults = applyGuestCap(
        results,
        searchCenter,
        !hasFullAccess.value && accountRole.value == "guest",
    )
    // When the guest cap leaves nothing, the current mosques, the cache and the open suggestions
    // stay as they are.
    if (trimmedResults.isEmpty()) {
        if (mosques.value.isEmpty()) {
            setNotice(notice, "No mosques found for that search.")
        } else {
            setNotice(notice, "No mosques found in that area. Previous mosques stay on the map.")
        }
        return
    }
    applyLevelOneSearch(
        mapCenter = mapCenter,
        zoomLevel = zoomLevel,
        minimumZoom = minimumZoom,
        levelOneSearchFloor = levelOneSearchFloor,
        loadedOnce = loadedOnce,
        searchCenter = searchCenter,
        results = trimmedResults,
    )
    val trimmedWithDistance = trimmedResults.withDistancesFromUser(userLocation, searchCenter)
    // With no estimate, the total is the capped count. For example, 12 results give 12.
    val totalEstimate = searchTotalEstimate ?: trimmedResults.size
    setMosquesProgressively(
        mosques = mosques,
        levelOneLoadingProgress = levelOneLoadingProgress,
        levelOneTotalEstimate = levelOneTotalEstimate,
        loaded = trimmedWithDistance,
        totalEstimate = totalEstimate,
        levelOneLoading = true,
    )
    // Each successful search resets the visible count to 20.
    setVisibleCount(visibleCount, 20)
    setHasCitySearch(citySearchActive, true)
    // A null or blank name keeps the previously selected place name.
    placeName
        ?.takeIf { it.isNotBlank() }
        ?.let { setSelectedPlaceName(selectedPlaceName, it) }
    persistCache(
        cache = cache,
        minimumZoom = minimumZoom,
        citySearchActive = citySearchActive,
        selectedId = selectedId,
        mosques = mosques.value,
        center = mapCenter.value,
        zoom = zoomLevel.floatValue,
    )
    // Suggestions are dismissed only here, after a non-empty result has been applied.
    dismissSuggestions(focusManager, suggestions, suggestionJob, suggestionsOpen)
}

private fun LatLngBounds.boundsRadiusM(): Int {
    val center =
        LatLng(
            (northeast.latitude + southwest.latitude) / 2,
            (northeast.longitude + southwest.longitude) / 2,
        )
    // Distance from the box's midpoint to its northeast corner, clamped to 500..40000 m. A corner
    // 120 m away gives 500, and one 90 km away gives 40000.
    return center.haversineM(northeast).toInt().coerceIn(500, 40000)
}
