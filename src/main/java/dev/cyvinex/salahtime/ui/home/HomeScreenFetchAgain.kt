package dev.cyvinex.salahtime.ui.home

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary

internal suspend fun homeScreenFetchAgain(
    fetchAgainLoading: MutableState<Boolean>,
    isSignedIn: MutableState<Boolean>,
    mapCenter: MutableState<LatLng>,
    cache: MosqueCache,
    api: ApiClient,
    userLatLng: LatLng?,
    mosques: MutableState<List<MosqueSummary>>,
    locationDenied: MutableState<Boolean>,
    hasCitySearch: MutableState<Boolean>,
    error: MutableState<String?>,
    offlineNote: MutableState<String?>,
    salahFilter: MutableState<String>,
    loading: MutableState<Boolean>,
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
    // Set before the load so the UI can show a busy state for the whole refresh. It goes back to
    // false once loadNearby ends, however it ends.
    fetchAgainLoading.value = true
    // The map centre is read once here, so the request uses the values from
    // the moment of the tap. The state holders are passed as well so results can update them.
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
        center = mapCenter.value,
        refresh = true,
    )
    } finally {
    fetchAgainLoading.value = false
    }
}
