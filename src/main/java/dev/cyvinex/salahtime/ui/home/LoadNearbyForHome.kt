/*
 * Starts a nearby-mosque load for the home screen from the map's current centre. It takes the
 * current map centre once, then hands that point and every state holder it received to loadNearby,
 * which receives and may update the holders. The only values this wrapper fixes itself are the
 * search centre and a fitCamera flag of false. Callers must run it from a coroutine, since both it
 * and loadNearby suspend.
 */
package dev.cyvinex.salahtime.ui.home

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary

/** Loads nearby mosques around the current value of [mapCenter]. */
internal suspend fun loadNearbyForHome(
    mapCenter: MutableState<LatLng>,
    cache: MosqueCache,
    api: ApiClient,
    userLatLng: LatLng,
    mosques: MutableState<List<MosqueSummary>>,
    locationDenied: MutableState<Boolean>,
    hasCitySearch: MutableState<Boolean>,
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
    mapZoom: MutableFloatState,
    labelReferenceZoom: MutableFloatState,
    cameraEpoch: MutableIntState,
    followUser: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    listVisibleCount: MutableIntState,
) {
    // The search centre is read once here, before the load starts, so later camera moves do not
    // change the area this load searches.
    val center = readMapCenter(mapCenter)
    // Every state holder is forwarded unchanged under the same parameter name. mapCenter is passed
    // as well as the snapshot, so loadNearby can see both the live state and the fixed point in
    // center. fitCamera is hard-coded to false here, so any caller wanting it true has to call
    // loadNearby directly.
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
        center = center,
        fitCamera = false,
    )
}

/**
 * Returns the LatLng the state holds at the moment of the call. LatLng is immutable, so a later
 * assignment to the state gives it a new object and leaves the returned value as it was.
 */
private fun readMapCenter(state: MutableState<LatLng>): LatLng = state.value
