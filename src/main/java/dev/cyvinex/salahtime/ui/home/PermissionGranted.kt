/*
 * Runs once the runtime location permission is granted and passes every argument unchanged to
 * resolveUserLocationAfterGrant. It is a suspend function, so it must be called from a coroutine.
 * The Compose state holders are passed as references, so writes made by the callee reach the
 * composables that read them.
 */
package dev.cyvinex.salahtime.ui.home

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary

/** After the runtime location permission is granted, resolve the user's location. */
internal suspend fun permissionGranted(
    context: Context,
    onUserLocation: (LatLng) -> Unit,
    locationDenied: MutableState<Boolean>,
    locationGranted: MutableState<Boolean>,
    gpsUnavailable: MutableState<Boolean>,
    followUser: MutableState<Boolean>,
    fetchingLocation: MutableState<Boolean>,
    mosques: MutableState<List<MosqueSummary>>,
    listVisibleCount: MutableIntState,
    mapCenter: MutableState<LatLng>,
    mapZoom: MutableFloatState,
    labelReferenceZoom: MutableFloatState,
    cameraEpoch: MutableIntState,
    showPreciseLocationDialog: MutableState<Boolean>,
    showEnableLocationDialog: MutableState<Boolean>,
    cache: MosqueCache,
    api: ApiClient,
    userLatLng: LatLng,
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
    selectedId: MutableState<String?>,
) {
    // Arguments are passed by position in the declared order. Many share a type, such as the
    // several MutableState<Boolean> flags, so reordering either parameter list without the other
    // would still compile and silently swap those states.
    resolveUserLocationAfterGrant(
        context,
        onUserLocation,
        locationDenied,
        locationGranted,
        gpsUnavailable,
        followUser,
        fetchingLocation,
        mosques,
        listVisibleCount,
        mapCenter,
        mapZoom,
        labelReferenceZoom,
        cameraEpoch,
        showPreciseLocationDialog,
        showEnableLocationDialog,
        cache,
        api,
        userLatLng,
        hasCitySearch,
        error,
        offlineNote,
        salahFilter,
        loading,
        isSignedIn,
        canFavorite,
        canUpdateTimes,
        accessTier,
        favoriteIds,
        fetchStatusNote,
        resultsRevealTotal,
        resultsRevealLoaded,
        selectedId,
    )
}
