package dev.cyvinex.salahtime.ui.home

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRequest
import dev.cyvinex.salahtime.data.LocationHelper
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun promptForLocation(
    context: Context,
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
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
    userLatLng: LatLng?,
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
    // Full permission is already held, so the location is resolved directly without any dialog or
    // system request.
    if (LocationHelper.hasFineLocation(context)) {
        scope.launch {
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
        // Without this return, the coarse check below would also run and could show the precise
        // dialog as well.
        return
    }
    // Only approximate location is granted: ask the user for precise location.
    if (LocationHelper.hasCoarseLocation(context)) {
        // With only approximate access, the user is asked for precise location instead of
        // launching the system request again.
        showPreciseLocationDialog.value = true
        return
    }
    // With no location permission at all, the dialog is shown and the system request for both fine
    // and coarse access is launched.
    showEnableLocationDialog.value = true
    launcher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ),
    )
}

private fun DisposableEffectScope.locationWatchEffect(
    context: Context,
    followUser: MutableState<Boolean>,
    onUserLocation: (LatLng) -> Unit,
    scope: CoroutineScope,
    mosques: MutableState<List<MosqueSummary>>,
    mapCenter: MutableState<LatLng>,
    mapZoom: MutableFloatState,
    labelReferenceZoom: MutableFloatState,
    cameraEpoch: MutableIntState,
    fetchingLocation: MutableState<Boolean>,
    cache: MosqueCache,
    api: ApiClient,
    userLatLng: LatLng?,
    locationGranted: MutableState<Boolean>,
    gpsUnavailable: MutableState<Boolean>,
    showPreciseLocationDialog: MutableState<Boolean>,
    showEnableLocationDialog: MutableState<Boolean>,
    hasCitySearch: MutableState<Boolean>,
    error: MutableState<String?>,
    offlineNote: MutableState<String?>,
    salahFilter: MutableState<String>,
    loading: MutableState<Boolean>,
    isSignedIn: MutableState<Boolean>,
    canFavorite: MutableState<Boolean>,
    canUpdateTimes: MutableState<Boolean>,
    listVisibleCount: MutableIntState,
    accessTier: MutableState<String>,
    resultsRevealLoaded: MutableIntState,
): DisposableEffectResult {
    // When the map is not following the user, no watcher is started, but the effect still has to
    // return a dispose result.
    if (!followUser.value) return onDispose { }
    val stop = LocationHelper.watchLocation(context) { loc ->
        onUserLocation(loc)
        // With mosques already loaded, the camera is fitted around them; otherwise it just centers
        // on the fix at zoom 16.
        if (mosques.value.isNotEmpty()) {
            applyLevelOneDynamic(
                mapCenter,
                mapZoom,
                labelReferenceZoom,
                cameraEpoch,
                followUser,
                fetchingLocation,
                loc,
                mosques.value,
            )
        } else {
            bumpCamera(mapCenter, mapZoom, labelReferenceZoom, cameraEpoch, loc, 16f)
        }
        // This runs for every fix the watcher delivers, not only the first.
        scope.launch {
            stopWatchingAfterFirstFix(
                loc,
                cache,
                api,
                userLatLng,
                mapCenter,
                mosques,
                locationGranted,
                fetchingLocation,
                gpsUnavailable,
                showPreciseLocationDialog,
                showEnableLocationDialog,
                hasCitySearch,
                error,
                offlineNote,
                salahFilter,
                loading,
                isSignedIn,
                canFavorite,
                canUpdateTimes,
                listVisibleCount,
                mapZoom,
                labelReferenceZoom,
                cameraEpoch,
                followUser,
                accessTier,
                resultsRevealLoaded,
            )
        }
    }
    // Calling the stop handle on dispose ends the location watch when the effect leaves
    // composition.
    return onDispose { stop() }
}

private fun toggleFavorite(
    scope: CoroutineScope,
    onOpenAccount: () -> Unit,
    api: ApiClient,
    isSignedIn: MutableState<Boolean>,
    canFavorite: MutableState<Boolean>,
    favoriteIds: MutableState<Set<String>>,
    error: MutableState<String?>,
    mosqueId: String,
) {
    scope.launch {
        // Users who are signed out or lack favorite rights are sent to the account screen and no
        // request is sent.
        if (!isSignedIn.value || !canFavorite.value) {
            onOpenAccount()
            return@launch
        }
        try {
            // The direction of the toggle is decided from the local set, not from the server.
            if (mosqueId in favoriteIds.value) {
                api.service.removeFavorite(mosqueId)
                // The local set changes only after the server call returns, so a thrown call
                // leaves the favorite state as it was.
                favoriteIds.value = favoriteIds.value - mosqueId
            } else {
                api.service.addFavorite(FavoriteRequest(mosqueId))
                favoriteIds.value = favoriteIds.value + mosqueId
            }
        } catch (e: Exception) {
            // Any failure of either call ends here; the message can be null, which clears the
            // error instead of showing one.
            error.value = e.message
        }
    }
}
