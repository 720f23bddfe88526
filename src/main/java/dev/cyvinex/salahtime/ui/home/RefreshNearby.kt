/*
 * Runs a "fetch again" of nearby mosques. It raises a busy flag, clears any offline note and
 * snapshots the map center, then calls loadNearby with refresh = true, fitCamera = true and that
 * snapshot as the center. The busy flag is lowered in a finally block, which runs after the
 * suspend call ends.
 */
package dev.cyvinex.salahtime.ui.home

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary

/**
 * Every state holder goes to loadNearby by name; this function itself touches only
 * fetchAgainLoading, offlineNote and mapCenter.
 */
@Suppress("LongParameterList")
internal suspend fun refreshNearby(
    fetchAgainLoading: MutableState<Boolean>,
    offlineNote: MutableState<String?>,
    mapCenter: MutableState<LatLng>,
    cache: MosqueCache,
    api: ApiClient,
    userLatLng: LatLng?,
    mosques: MutableState<List<MosqueSummary>>,
    locationDenied: MutableState<Boolean>,
    hasCitySearch: MutableState<Boolean>,
    error: MutableState<String?>,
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
    mapZoom: MutableFloatState,
    labelReferenceZoom: MutableFloatState,
    cameraEpoch: MutableIntState,
    followUser: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    listVisibleCount: MutableIntState,
) {
    // This is set before the try, so the finally block always pairs with it and sets the flag back
    // to false.
    fetchAgainLoading.setFetchAgainLoading(true)
    // This clears any note left by an earlier run before the load starts; offlineNote is also
    // handed to loadNearby.
    offlineNote.setOfflineNote(null)
    // The center is read once, before suspending, so the load searches around where the map stood
    // when the refresh began. It does not use any later value written to mapCenter.
    val spot = mapCenter.mapCenterOf()

    try {
    loadNearby(
        cache = cache,
        api = api,
        userLatLng = userLatLng,
        mapCenter = mapCenter,
        mosques = mosques,
        locationDenied = locationDenied,
        hasCitySearch = hasCitySearch,
        error = error,
        offlineNote = offlineNote,
        salahFilter = salahFilter,
        loading = loading,
        isSignedIn = isSignedIn,
        canFavorite = canFavorite,
        canUpdateTimes = canUpdateTimes,
        accessTier = accessTier,
        favoriteIds = favoriteIds,
        fetchStatusNote = fetchStatusNote,
        resultsRevealTotal = resultsRevealTotal,
        resultsRevealLoaded = resultsRevealLoaded,
        mapZoom = mapZoom,
        labelReferenceZoom = labelReferenceZoom,
        cameraEpoch = cameraEpoch,
        followUser = followUser,
        selectedId = selectedId,
        listVisibleCount = listVisibleCount,
        refresh = true,
        center = spot,
        fitCamera = true,
    )
    } finally {
    // This runs however loadNearby ends, so a throw or a cancellation never leaves the flag true.
    fetchAgainLoading.setFetchAgainLoading(false)
    }
}

/**
 * These three helpers only read or write value on whatever MutableState they are called on.
 */
private fun MutableState<Boolean>.setFetchAgainLoading(v: Boolean) { value = v }
private fun MutableState<String?>.setOfflineNote(v: String?) { value = v }
private fun MutableState<LatLng>.mapCenterOf(): LatLng = value
