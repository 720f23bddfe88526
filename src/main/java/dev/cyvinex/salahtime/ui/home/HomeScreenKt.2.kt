package dev.cyvinex.salahtime.ui.home

import android.Manifest
import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.LocationHelper
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary
import dev.cyvinex.salahtime.data.UiSessionCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Once location permission is granted, fetches a fresh fix, centres the map on it
// and loads the nearby mosques.
suspend fun HomeScreenResolveUserLocationAfterGrant(
    context: Context,
    onLocation: (LatLng) -> Unit,
    locating: MutableState<Boolean>,
    gpsError: MutableState<Boolean>,
    waitingForFix: MutableState<Boolean>,
    mapReady: MutableState<Boolean>,
    fetchingFix: MutableState<Boolean>,
    mosques: MutableState<List<MosqueSummary>>,
    nearbyCount: MutableIntState,
    userLatLng: MutableState<LatLng?>,
    cameraLat: MutableFloatState,
    cameraLng: MutableFloatState,
    cameraZoom: MutableIntState,
    showRationale: MutableState<Boolean>,
    noLocation: MutableState<Boolean>,
    mosqueCache: MosqueCache,
    apiClient: ApiClient,
    lastKnown: LatLng?,
    loadingNearby: MutableState<Boolean>,
    nearbyError: MutableState<String?>,
    nearbyName: MutableState<String?>,
    nearbyAddress: MutableState<String?>,
    nearbyLoaded: MutableState<Boolean>,
    nearbyBusy: MutableState<Boolean>,
    nearbyFlag: MutableState<Boolean?>,
    nearbyDone: MutableState<Boolean>,
    nearbyKey: MutableState<String?>,
    nearbyIds: MutableState<Set<String>>,
    nearbyCursor: MutableState<String?>,
    nearbyPage: MutableState<Int>,
    nearbyRadius: MutableIntState,
    nearbyToken: MutableState<String?>,
) {
    // Access is rechecked when this runs. With neither fine nor coarse access, the denied state is
    // applied and no fix is requested.
    val hasAny = LocationHelper.hasAnyLocation(context)
    if (!hasAny) {
        HomeScreenApplyLocationDenied(
            context, locating, gpsError, waitingForFix, mapReady, fetchingFix, mosques, nearbyCount,
            userLatLng, cameraLat, cameraLng, cameraZoom,
        )
        return
    }
    // Coarse-only access still goes on to fetch a fix. `showRationale` is passed true alongside
    // it.
    if (!LocationHelper.hasFineLocation(context)) {
        HomeScreenLambda25(showRationale, true)
    }

    var fresh: LatLng? = null
    // `fetchingFix` brackets only the suspending `fetchFreshLocation` call. It is passed false
    // straight after, whether or not a fix came back.
    HomeScreenLambda19(fetchingFix, true)
    HomeScreenLambda13(locating, false)
    fresh = LocationHelper.fetchFreshLocation(context)
    HomeScreenLambda19(fetchingFix, false)

    // With no fix the flow ends after the GPS-unavailable state and `noLocation` are applied. The
    // map is not centred, nearby mosques are not loaded, and home is not marked bootstrapped on
    // this path.
    if (fresh == null) {
        HomeScreenApplyGpsUnavailable(
            locating, gpsError, waitingForFix, mapReady, fetchingFix, mosques, nearbyCount,
            userLatLng, cameraLat, cameraLng, cameraZoom,
        )
        HomeScreenLambda22(noLocation, true)
        return
    }
    // The null case returned just above, so `fresh` is always non-null here. The cast and `!!`
    // only restate that.
    val location = (fresh as LatLng?)!!

    HomeScreenLambda13(locating, false)
    HomeScreenLambda16(waitingForFix, false)
    HomeScreenLambda10(gpsError, true)
    onLocation(location)
    HomeScreenLambda56(userLatLng, location)
    HomeScreenBumpCamera(userLatLng, cameraLat, cameraLng, cameraZoom, location, 16f)
    HomeScreenLambda93(mapReady, true)
    // The fresh fix is the target. `lastKnown` is passed separately, and `showEmpty` is true so an
    // empty result is still reported.
    HomeScreenLoadNearby(
        mosqueCache,
        apiClient,
        lastKnown,
        userLatLng,
        mosques,
        locating,
        loadingNearby,
        nearbyError,
        nearbyName,
        nearbyAddress,
        nearbyLoaded,
        nearbyBusy,
        nearbyFlag,
        nearbyDone,
        nearbyKey,
        nearbyIds,
        nearbyCursor,
        nearbyPage,
        nearbyRadius,
        cameraLat,
        cameraLng,
        cameraZoom,
        mapReady,
        nearbyToken,
        nearbyCount,
        target = location,
        animate = true,
        showEmpty = true,
    )
    // Bootstrapping is marked only after a fix and the nearby load. The early returns above skip
    // it.
    UiSessionCache.setHomeBootstrapped(true)
}

// Handles the result of the location permission request.
private fun HomeScreenLambda158Lambda157(
    scope: CoroutineScope,
    context: Context,
    onLocation: (LatLng) -> Unit,
    locating: MutableState<Boolean>,
    gpsError: MutableState<Boolean>,
    waitingForFix: MutableState<Boolean>,
    mapReady: MutableState<Boolean>,
    fetchingFix: MutableState<Boolean>,
    mosques: MutableState<List<MosqueSummary>>,
    nearbyCount: MutableIntState,
    userLatLng: MutableState<LatLng?>,
    cameraLat: MutableFloatState,
    cameraLng: MutableFloatState,
    cameraZoom: MutableIntState,
    showRationale: MutableState<Boolean>,
    noLocation: MutableState<Boolean>,
    mosqueCache: MosqueCache,
    apiClient: ApiClient,
    lastKnown: LatLng?,
    loadingNearby: MutableState<Boolean>,
    nearbyError: MutableState<String?>,
    nearbyName: MutableState<String?>,
    nearbyAddress: MutableState<String?>,
    nearbyLoaded: MutableState<Boolean>,
    nearbyBusy: MutableState<Boolean>,
    nearbyFlag: MutableState<Boolean?>,
    nearbyDone: MutableState<Boolean>,
    nearbyKey: MutableState<String?>,
    nearbyIds: MutableState<Set<String>>,
    nearbyCursor: MutableState<String?>,
    nearbyPage: MutableState<Int>,
    nearbyRadius: MutableIntState,
    nearbyToken: MutableState<String?>,
    granted: Map<String, Boolean>,
) {
    // A missing key counts as not granted. Either fine or coarse is enough to continue.
    val fine = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true
    val coarse = granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (!fine && !coarse) {
        HomeScreenApplyLocationDenied(
            context, locating, gpsError, waitingForFix, mapReady, fetchingFix, mosques, nearbyCount,
            userLatLng, cameraLat, cameraLng, cameraZoom,
        )
        // Denial also marks home bootstrapped, matching the success path.
        UiSessionCache.setHomeBootstrapped(true)
        return
    }
    // The fix is resolved in a coroutine because `HomeScreenResolveUserLocationAfterGrant`
    // suspends, while this result handler does not.
    scope.launch {
        HomeScreenResolveUserLocationAfterGrant(
            context,
            onLocation,
            locating,
            gpsError,
            waitingForFix,
            mapReady,
            fetchingFix,
            mosques,
            nearbyCount,
            userLatLng,
            cameraLat,
            cameraLng,
            cameraZoom,
            showRationale,
            noLocation,
            mosqueCache,
            apiClient,
            lastKnown,
            loadingNearby,
            nearbyError,
            nearbyName,
            nearbyAddress,
            nearbyLoaded,
            nearbyBusy,
            nearbyFlag,
            nearbyDone,
            nearbyKey,
            nearbyIds,
            nearbyCursor,
            nearbyPage,
            nearbyRadius,
            nearbyToken,
        )
    }
}
