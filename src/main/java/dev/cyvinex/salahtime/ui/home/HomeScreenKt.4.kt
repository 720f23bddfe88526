package dev.cyvinex.salahtime.ui.home

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.LocationHelper
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary
import dev.cyvinex.salahtime.data.PlaceSuggestion
import dev.cyvinex.salahtime.maps.levelOneLabelRadiusM
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fire-and-forget. The caller gets no Job back, so this refresh cannot be cancelled or awaited
 * from here.
 */
private fun launchRefresh(
    scope: CoroutineScope,
    selectedLabel: MutableState<String?>,
    mapSelectionRegionKey: MutableState<String?>,
    selectedChipId: MutableState<String>,
    cache: MosqueCache,
    client: ApiClient,
    currentLocation: LatLng?,
    cameraCenter: MutableState<LatLng>,
    mosques: MutableState<List<MosqueSummary>>,
    fetchingMosques: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    suggestions: MutableState<List<PlaceSuggestion>>,
    bundledDefaultActive: MutableState<Boolean>,
    cacheKey: MutableState<String?>,
    cameraTargetOverride: MutableState<LatLng?>,
    userMovedMap: MutableState<Boolean>,
    discoveryRadiusHint: MutableState<Int?>,
    discoveryFetchJob: MutableState<Job?>,
    loadingDestinationLabel: MutableState<String?>,
    covered: MutableState<Boolean>,
    refreshNonce: MutableIntState,
    cameraZoom: MutableFloatState,
    mosqueLabelMinZoom: MutableFloatState,
    discoveryPage: MutableIntState,
    mosqueLoading: MutableState<Boolean>,
    selectedMosqueId: MutableState<String?>,
    retryCount: MutableIntState,
) {
    scope.launch {
        refreshMosqueBlock(
            selectedLabel,
            mapSelectionRegionKey,
            selectedChipId,
            cache,
            client,
            currentLocation,
            cameraCenter,
            mosques,
            fetchingMosques,
            searchQuery,
            suggestions,
            bundledDefaultActive,
            cacheKey,
            cameraTargetOverride,
            userMovedMap,
            discoveryRadiusHint,
            discoveryFetchJob,
            loadingDestinationLabel,
            covered,
            refreshNonce,
            cameraZoom,
            mosqueLabelMinZoom,
            discoveryPage,
            mosqueLoading,
            selectedMosqueId,
            retryCount,
        )
    }
}

// Permission result: with a known location load around it, otherwise ask for a location again.
private fun handleLocationPermission(
    currentLocation: LatLng?,
    scope: CoroutineScope,
    locationGranted: MutableState<Boolean>,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onLocationChanged: (LatLng?) -> Unit,
    selectedLabel: MutableState<String?>,
    locationPrompted: MutableState<Boolean>,
    locationDialogShown: MutableState<Boolean>,
    bundledDefaultActive: MutableState<Boolean>,
    cameraTargetOverride: MutableState<LatLng?>,
    refreshNonce: MutableIntState,
    userMovedMap: MutableState<Boolean>,
    cameraZoom: MutableFloatState,
    mosqueLabelMinZoom: MutableFloatState,
    discoveryPage: MutableIntState,
    permissionRequested: MutableState<Boolean>,
    cacheKey: MutableState<String?>,
    cache: MosqueCache,
    client: ApiClient,
    cameraCenter: MutableState<LatLng>,
    mosques: MutableState<List<MosqueSummary>>,
    fetchingMosques: MutableState<Boolean>,
    mapSelectionRegionKey: MutableState<String?>,
    selectedChipId: MutableState<String>,
    discoveryRadiusHint: MutableState<Int?>,
    discoveryFetchJob: MutableState<Job?>,
    loadingDestinationLabel: MutableState<String?>,
    mosqueLoading: MutableState<Boolean>,
    selectedMosqueId: MutableState<String?>,
    covered: MutableState<Boolean>,
    freshMosqueIds: MutableState<Set<String>>,
    retryCount: MutableIntState,
    suggestions: MutableState<List<PlaceSuggestion>>,
    focusManager: FocusManager,
    searchQuery: MutableState<String>,
    searchExpanded: MutableState<Boolean>,
    searchUserClearedSelection: MutableState<Boolean>,
    userMovedMapSinceGps: MutableState<Boolean>,
    granted: Boolean,
) {
    if (granted) {
        // Permission granted but no location fix yet is treated like no permission, and the user
        // is prompted again instead of loading.
        if (isLocationGranted(locationGranted) && currentLocation != null) {
            scope.launch {
                handleGrantedBlock(
                    context,
                    onLocationChanged,
                    focusManager,
                    searchQuery,
                    searchExpanded,
                    searchUserClearedSelection,
                    userMovedMapSinceGps,
                    suggestions,
                    bundledDefaultActive,
                    cacheKey,
                    cameraCenter,
                    userMovedMap,
                    cameraZoom,
                    mosqueLabelMinZoom,
                    discoveryPage,
                    locationDialogShown,
                    cameraTargetOverride,
                    cache,
                    client,
                    currentLocation,
                    selectedLabel,
                    mosques,
                    fetchingMosques,
                    mapSelectionRegionKey,
                    selectedChipId,
                    discoveryRadiusHint,
                    discoveryFetchJob,
                    loadingDestinationLabel,
                    mosqueLoading,
                    selectedMosqueId,
                    covered,
                    freshMosqueIds,
                    retryCount,
                    refreshNonce,
                )
            }
        } else {
            promptForLocation(
                context,
                scope,
                permissionLauncher,
                onLocationChanged,
                selectedLabel,
                locationGranted,
                locationPrompted,
                locationDialogShown,
                bundledDefaultActive,
                cameraTargetOverride,
                refreshNonce,
                userMovedMap,
                cameraZoom,
                mosqueLabelMinZoom,
                discoveryPage,
                permissionRequested,
                cacheKey,
                cache,
                client,
                currentLocation,
                cameraCenter,
                mosques,
                fetchingMosques,
                mapSelectionRegionKey,
                selectedChipId,
                discoveryRadiusHint,
                discoveryFetchJob,
                loadingDestinationLabel,
                mosqueLoading,
                selectedMosqueId,
                covered,
                freshMosqueIds,
                retryCount,
                suggestions,
            )
        }
    } else {
        // A denial only closes the location dialog. No state is reset and nothing is reloaded.
        setLocationDialogShown(locationDialogShown, false)
    }
}

/**
 * Called with the new camera centre, zoom and visible bounds. It updates the stored camera state,
 * decides whether the selected label survives the move, and may start a refresh for the new
 * region.
 */
private fun onCameraIdle(
    currentLocation: LatLng?,
    scope: CoroutineScope,
    cameraCenter: MutableState<LatLng>,
    cameraZoom: MutableFloatState,
    cameraBounds: MutableState<LatLngBounds?>,
    mosqueLabelMinZoom: MutableFloatState,
    selectedMosqueId: MutableState<String?>,
    mosques: MutableState<List<MosqueSummary>>,
    mosqueLoading: MutableState<Boolean>,
    locationGranted: MutableState<Boolean>,
    fetchingMosques: MutableState<Boolean>,
    cache: MosqueCache,
    client: ApiClient,
    searchQuery: MutableState<String>,
    suggestions: MutableState<List<PlaceSuggestion>>,
    selectedLabel: MutableState<String?>,
    bundledDefaultActive: MutableState<Boolean>,
    cacheKey: MutableState<String?>,
    cameraTargetOverride: MutableState<LatLng?>,
    userMovedMap: MutableState<Boolean>,
    discoveryRadiusHint: MutableState<Int?>,
    discoveryFetchJob: MutableState<Job?>,
    loadingDestinationLabel: MutableState<String?>,
    covered: MutableState<Boolean>,
    freshMosqueIds: MutableState<Set<String>>,
    refreshNonce: MutableIntState,
    discoveryPage: MutableIntState,
    retryCount: MutableIntState,
    c: LatLng,
    zoom: Float,
    span: LatLngBounds?,
) {
    // Only a move of more than 250 m counts as a new region.
    val regionMoved = haversineM(cameraCenterOf(cameraCenter), c) > 250.0
    // regionMoved has to be read before this step. Once setCameraCenter stores c, cameraCenterOf
    // would return c itself, the distance would always be 0, and no region move would ever be
    // seen.
    setCameraZoom(cameraZoom, zoom)
    setCameraCenter(cameraCenter, c)
    setCameraBounds(cameraBounds, span)
    // Below the label minimum zoom, any selected mosque is cleared, whatever its distance from the
    // centre.
    val zoomedOutForLabels = zoom < minZoomOf(mosqueLabelMinZoom)
    if (zoomedOutForLabels) {
        setSelectedMosqueId(selectedMosqueId, null)
    } else {
        selectedMosqueIdOf(selectedMosqueId)?.let { sid ->
            val m = mosquesOf(mosques).find { it.id == sid } ?: return@let
            val labelPos = LatLng(m.latitude, m.longitude)
            // The radius is computed against the whole current mosque list, not just the selected
            // mosque. A denser list can therefore give a different threshold for the same
            // position.
            val labelRadiusM = levelOneLabelRadiusM(labelPos, mosquesOf(mosques))
            // The selection is kept while the camera centre stays within 115% of the label's
            // level-one radius. For example, a 200 m radius clears the selection only beyond 230
            // m. The slack stops a pan that barely passes the edge from dropping it.
            if (haversineM(c, labelPos) > labelRadiusM * 1.15) {
                setSelectedMosqueId(selectedMosqueId, null)
            }
        }
    }
    // A network refresh on idle needs all of these at once: no mosque load running, a move of more
    // than 250 m, location granted and known, and no fetch in progress. Small pans, pans without a
    // location, and pans during a fetch only update the camera state.
    if (
        !isMosqueLoading(mosqueLoading) &&
        regionMoved &&
        isLocationGranted(locationGranted) &&
        currentLocation != null &&
        isFetchingMosques(fetchingMosques).not()
    ) {
        // With no visible bounds, the hint is null rather than a guessed radius. The bounds were
        // set from span just above, so a null span gives a null hint.
        val radiusHintM = cameraBoundsOf(cameraBounds)?.let { boundsRadiusM(it) }
        // The refresh is launched and not awaited. onCameraIdle returns right away, and another
        // idle can arrive before it ends. Only the fetching and loading flags above guard against
        // overlap.
        scope.launch {
            cameraIdleRefreshBlock(
                c,
                radiusHintM,
                cache,
                client,
                currentLocation,
                cameraCenter,
                mosques,
                fetchingMosques,
                searchQuery,
                suggestions,
                selectedLabel,
                bundledDefaultActive,
                cacheKey,
                cameraTargetOverride,
                userMovedMap,
                discoveryRadiusHint,
                discoveryFetchJob,
                loadingDestinationLabel,
                covered,
                freshMosqueIds,
                refreshNonce,
                cameraZoom,
                mosqueLabelMinZoom,
                discoveryPage,
                mosqueLoading,
                selectedMosqueId,
                retryCount,
            )
        }
    }
}

/**
 * The rationale is hidden before settings open, so it is already gone when the user returns to the
 * app.
 */
private fun openLocationSettingsFromRationale(
    context: Context,
    showRationale: MutableState<Boolean>,
) {
    setShowRationale(showRationale, false)
    LocationHelper.openBestLocationSettings(context)
}

/**
 * The prompt is hidden first for the same reason, so coming back from settings does not show it
 * again.
 */
private fun openLocationSettingsFromPrompt(
    context: Context,
    showSettingsPrompt: MutableState<Boolean>,
) {
    setShowSettingsPrompt(showSettingsPrompt, false)
    LocationHelper.openBestLocationSettings(context)
}

private fun applySuggestion(
    suggestion: PlaceSuggestion,
    scope: CoroutineScope,
    searchQuery: MutableState<String>,
    client: ApiClient,
    currentLocation: LatLng?,
    selectedLabel: MutableState<String?>,
    suggestions: MutableState<List<PlaceSuggestion>>,
    searchUserClearedSelection: MutableState<Boolean>,
    bundledDefaultActive: MutableState<Boolean>,
    focusManager: FocusManager,
    cameraTargetOverride: MutableState<LatLng?>,
    userMovedMapSinceGps: MutableState<Boolean>,
    discoveryRadiusHint: MutableState<Int?>,
    discoveryFetchJob: MutableState<Job?>,
    cacheKey: MutableState<String?>,
    cameraCenter: MutableState<LatLng>,
    mosques: MutableState<List<MosqueSummary>>,
    cameraZoom: MutableFloatState,
    mosqueLabelMinZoom: MutableFloatState,
    refreshNonce: MutableIntState,
    mosqueLoading: MutableState<Boolean>,
    discoveryPage: MutableIntState,
    retryCount: MutableIntState,
    selectedMosqueId: MutableState<String?>,
    covered: MutableState<Boolean>,
    cache: MosqueCache,
    loadingDestinationLabel: MutableState<String?>,
) {
    // Keyword order is description, then mainText, then the current query unchanged. When a
    // suggestion has neither text, the search runs again with whatever is in the field.
    val keyword = suggestion.description
        ?: suggestion.mainText
        ?: searchQueryOf(searchQuery)
    // The field is set before the coroutine starts, so the chosen keyword shows at once even while
    // applySuggestionBlock is still suspended.
    setSearchQuery(searchQuery, keyword)
    scope.launch {
        applySuggestionBlock(
            keyword,
            suggestion,
            client,
            currentLocation,
            selectedLabel,
            suggestions,
            searchUserClearedSelection,
            bundledDefaultActive,
            focusManager,
            cameraTargetOverride,
            userMovedMapSinceGps,
            discoveryRadiusHint,
            discoveryFetchJob,
            cacheKey,
            cameraCenter,
            mosques,
            cameraZoom,
            mosqueLabelMinZoom,
            refreshNonce,
            mosqueLoading,
            discoveryPage,
            retryCount,
            selectedMosqueId,
            covered,
            cache,
            loadingDestinationLabel,
        )
    }
}

private fun refreshFromNetwork(
    scope: CoroutineScope,
    selectedLabel: MutableState<String?>,
    mapSelectionRegionKey: MutableState<String?>,
    selectedChipId: MutableState<String>,
    cache: MosqueCache,
    client: ApiClient,
    currentLocation: LatLng?,
    cameraCenter: MutableState<LatLng>,
    mosques: MutableState<List<MosqueSummary>>,
    fetchingMosques: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    suggestions: MutableState<List<PlaceSuggestion>>,
    bundledDefaultActive: MutableState<Boolean>,
    cacheKey: MutableState<String?>,
    cameraTargetOverride: MutableState<LatLng?>,
    userMovedMap: MutableState<Boolean>,
    discoveryRadiusHint: MutableState<Int?>,
    discoveryFetchJob: MutableState<Job?>,
    loadingDestinationLabel: MutableState<String?>,
    covered: MutableState<Boolean>,
    refreshNonce: MutableIntState,
    cameraZoom: MutableFloatState,
    mosqueLabelMinZoom: MutableFloatState,
    discoveryPage: MutableIntState,
    mosqueLoading: MutableState<Boolean>,
    selectedMosqueId: MutableState<String?>,
    retryCount: MutableIntState,
) {
    // Not awaited, so any state the caller reads right after this call is still the pre-refresh
    // state.
    scope.launch {
        refreshFromNetworkBlock(
            selectedLabel,
            mapSelectionRegionKey,
            selectedChipId,
            cache,
            client,
            currentLocation,
            cameraCenter,
            mosques,
            fetchingMosques,
            searchQuery,
            suggestions,
            bundledDefaultActive,
            cacheKey,
            cameraTargetOverride,
            userMovedMap,
            discoveryRadiusHint,
            discoveryFetchJob,
            loadingDestinationLabel,
            covered,
            refreshNonce,
            cameraZoom,
            mosqueLabelMinZoom,
            discoveryPage,
            mosqueLoading,
            selectedMosqueId,
            retryCount,
        )
    }
}

// Shows cached mosques for the chip's prayer right away, then refreshes them.
private fun onSalahChipSelected(
    chip: SalahChip,
    cache: MosqueCache,
    scope: CoroutineScope,
    selectedChipId: MutableState<String>,
    cameraCenter: MutableState<LatLng>,
    currentLocation: LatLng?,
    mosques: MutableState<List<MosqueSummary>>,
    client: ApiClient,
    searchQuery: MutableState<String>,
    suggestions: MutableState<List<PlaceSuggestion>>,
    selectedLabel: MutableState<String?>,
    bundledDefaultActive: MutableState<Boolean>,
    mapSelectionRegionKey: MutableState<String?>,
    cacheKey: MutableState<String?>,
    cameraTargetOverride: MutableState<LatLng?>,
    userMovedMap: MutableState<Boolean>,
    discoveryRadiusHint: MutableState<Int?>,
    discoveryFetchJob: MutableState<Job?>,
    fetchingMosques: MutableState<Boolean>,
    loadingDestinationLabel: MutableState<String?>,
    refreshNonce: MutableIntState,
    cameraZoom: MutableFloatState,
    mosqueLabelMinZoom: MutableFloatState,
    discoveryPage: MutableIntState,
    mosqueLoading: MutableState<Boolean>,
    selectedMosqueId: MutableState<String?>,
    retryCount: MutableIntState,
) {
    // The chip id is set before the cache lookup and the launch. The chip shows as selected even
    // when there is no cached data and the network call has not started.
    setSelectedChipId(selectedChipId, chip.id)
    // Each prayer chip has its own cache key, built from its apiValue, so lists for different
    // prayers at the same region do not overwrite each other.
    val regionCacheKey = prayerCacheKey(chip.apiValue)
    // A cache miss leaves the previous mosque list on screen until selectChipBlock replaces it.
    // The list is never cleared here.
    cache.loadForRegion(cameraCenterOf(cameraCenter), regionCacheKey)?.let { bundle ->
        setMosques(mosques, withDistancesFromUser(bundle.mosques, currentLocation, cameraCenterOf(cameraCenter)))
    }
    scope.launch {
        selectChipBlock(
            chip,
            cache,
            client,
            currentLocation,
            cameraCenter,
            mosques,
            searchQuery,
            suggestions,
            selectedLabel,
            bundledDefaultActive,
            selectedChipId,
            mapSelectionRegionKey,
            cacheKey,
            cameraTargetOverride,
            userMovedMap,
            discoveryRadiusHint,
            discoveryFetchJob,
            fetchingMosques,
            loadingDestinationLabel,
            refreshNonce,
            cameraZoom,
            mosqueLabelMinZoom,
            discoveryPage,
            mosqueLoading,
            selectedMosqueId,
            retryCount,
        )
    }
}

private fun onCurrentRegionSelected(
    cache: MosqueCache,
    scope: CoroutineScope,
    selectedChipId: MutableState<String>,
    cameraCenter: MutableState<LatLng>,
    currentLocation: LatLng?,
    mosques: MutableState<List<MosqueSummary>>,
    client: ApiClient,
    searchQuery: MutableState<String>,
    suggestions: MutableState<List<PlaceSuggestion>>,
    selectedLabel: MutableState<String?>,
    bundledDefaultActive: MutableState<Boolean>,
    mapSelectionRegionKey: MutableState<String?>,
    cacheKey: MutableState<String?>,
    cameraTargetOverride: MutableState<LatLng?>,
    userMovedMap: MutableState<Boolean>,
    discoveryRadiusHint: MutableState<Int?>,
    discoveryFetchJob: MutableState<Job?>,
    fetchingMosques: MutableState<Boolean>,
    loadingDestinationLabel: MutableState<String?>,
    refreshNonce: MutableIntState,
    cameraZoom: MutableFloatState,
    mosqueLabelMinZoom: MutableFloatState,
    discoveryPage: MutableIntState,
    mosqueLoading: MutableState<Boolean>,
    selectedMosqueId: MutableState<String?>,
    retryCount: MutableIntState,
) {
    // "current" is used both as the chip id and as the region cache key. Changing one without the
    // other would make this chip read a different cache entry from the one its id suggests.
    setSelectedChipId(selectedChipId, "current")
    // As with prayer chips, the cached list is shown synchronously and only a hit replaces the
    // visible mosques.
    cache.loadForRegion(cameraCenterOf(cameraCenter), "current")?.let { bundle ->
        setMosques(mosques, withDistancesFromUser(bundle.mosques, currentLocation, cameraCenterOf(cameraCenter)))
    }
    scope.launch {
        selectCurrentBlock(
            cache,
            client,
            currentLocation,
            cameraCenter,
            mosques,
            searchQuery,
            suggestions,
            selectedLabel,
            bundledDefaultActive,
            selectedChipId,
            mapSelectionRegionKey,
            cacheKey,
            cameraTargetOverride,
            userMovedMap,
            discoveryRadiusHint,
            discoveryFetchJob,
            fetchingMosques,
            loadingDestinationLabel,
            refreshNonce,
            cameraZoom,
            mosqueLabelMinZoom,
            discoveryPage,
            mosqueLoading,
            selectedMosqueId,
            retryCount,
        )
    }
}

private fun notifyMosqueSelected(onMosqueSelected: (String) -> Unit, mosque: MosqueSummary) {
    onMosqueSelected(mosque.id)
}

private fun onMosqueTapped(
    mosque: MosqueSummary,
    scope: CoroutineScope,
    cameraCenter: MutableState<LatLng>,
    freshMosqueIds: MutableState<Set<String>>,
    cameraZoom: MutableFloatState,
    mosqueLabelMinZoom: MutableFloatState,
    cache: MosqueCache,
    fetchingMosques: MutableState<Boolean>,
    selectedMosqueId: MutableState<String?>,
    client: ApiClient,
    currentLocation: LatLng?,
    mosques: MutableState<List<MosqueSummary>>,
    searchQuery: MutableState<String>,
    suggestions: MutableState<List<PlaceSuggestion>>,
    selectedLabel: MutableState<String?>,
    bundledDefaultActive: MutableState<Boolean>,
    mapSelectionRegionKey: MutableState<String?>,
    selectedChipId: MutableState<String>,
    cacheKey: MutableState<String?>,
    cameraTargetOverride: MutableState<LatLng?>,
    userMovedMap: MutableState<Boolean>,
    discoveryRadiusHint: MutableState<Int?>,
    discoveryFetchJob: MutableState<Job?>,
    refreshNonce: MutableIntState,
    discoveryPage: MutableIntState,
    mosqueLoading: MutableState<Boolean>,
    retryCount: MutableIntState,
) {
    // This runs synchronously before the launch, so the tapped mosque's fresh state is in place
    // before mosqueTapBlock starts.
    markMosqueTimesFresh(
        cameraCenter,
        freshMosqueIds,
        cameraZoom,
        mosqueLabelMinZoom,
        cache,
        fetchingMosques,
        selectedMosqueId,
        mosque.id,
    )
    scope.launch {
        mosqueTapBlock(
            freshMosqueIds,
            cache,
            client,
            currentLocation,
            cameraCenter,
            mosques,
            fetchingMosques,
            searchQuery,
            suggestions,
            selectedLabel,
            bundledDefaultActive,
            mapSelectionRegionKey,
            selectedChipId,
            cacheKey,
            cameraTargetOverride,
            userMovedMap,
            discoveryRadiusHint,
            discoveryFetchJob,
            refreshNonce,
            cameraZoom,
            mosqueLabelMinZoom,
            discoveryPage,
            mosqueLoading,
            selectedMosqueId,
            retryCount,
        )
    }
}

private fun showMoreMosques(mosques: List<MosqueSummary>, visibleCount: MutableIntState) {
    // Reveals 20 more, capped at the list size. For example, 15 visible of 28 gives 28, not 35. If
    // the list has shrunk below the current count, the count drops to the list size.
    setVisibleCount(visibleCount, minOf(visibleCountOf(visibleCount) + 20, mosques.size))
}

/**
 * These setters only assign the value. Compose recomposes readers of the state. None of them
 * validate, copy or compare the value.
 */
private fun setMosques(state: MutableState<List<MosqueSummary>>, value: List<MosqueSummary>) {
    state.value = value
}

private fun setSelectedLabel(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setMapSelectionRegionKey(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSelectedPrayerKey(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSearchQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCameraCenter(state: MutableState<LatLng>, value: LatLng) {
    state.value = value
}

private fun setCameraZoom(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setSelectedChipId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSuggestions(state: MutableState<List<PlaceSuggestion>>, value: List<PlaceSuggestion>) {
    state.value = value
}

private fun setLoadingDestinationLabel(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * The set is replaced as a whole. Callers must pass a new set, because a set changed in place and
 * stored again is the same object.
 */
private fun setFreshMosqueIds(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun setPendingMosqueId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSelectedMosqueId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setCameraBounds(state: MutableState<LatLngBounds?>, value: LatLngBounds?) {
    state.value = value
}

private fun setMinZoom(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setPageIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * No bound is enforced here. Range limits come from callers such as showMoreMosques.
 */
private fun setVisibleCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setDiscoveryRadiusHint(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setCacheKey(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setDiscoveryFetchJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private fun setDiscoveryRetryCount(state: MutableIntState, value: Int) {
    state.intValue = value
}
