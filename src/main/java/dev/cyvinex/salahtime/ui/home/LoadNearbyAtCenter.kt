/*
 * Reloads nearby mosques around a chosen map point by delegating to loadNearby. The caller's
 * Compose state holders go straight through, so loadNearby reads and writes the same screen state
 * the UI observes. The only value computed here is firstPage. It comes from the current list and
 * must be read before loadNearby runs, because that call receives the same mosques holder.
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
 * The function suspends for as long as loadNearby does, so it must be called from a coroutine,
 * such as one launched from a composable's scope. center is the point to search around and becomes
 * loadNearby's center, apart from userLatLng, which is forwarded on its own. Example: opening the
 * screen with an empty list gives firstPage true; panning after results are shown gives false.
 */
internal suspend fun loadNearbyAtCenter(
    center: LatLng,
    mosques: MutableState<List<MosqueSummary>>,
    cache: MosqueCache,
    api: ApiClient,
    userLatLng: LatLng?,
    mapCenter: MutableState<LatLng>,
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
    // Read before the load starts, so firstPage is true only when nothing was on screen yet. A
    // failed reload therefore never wipes a list the user could already see.
    val firstPage = mosques.value.isEmpty()
    // Only center and firstPage differ from the shared arguments; the rest of the state is
    // forwarded as is.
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
        firstPage = firstPage,
    )
}
