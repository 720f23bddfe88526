/*
 * Drives the map tab. One composable creates all screen state with remember and hands the same
 * MutableState holders to top-level helpers, so a write from any helper shows in the UI on the
 * next recomposition. On the first entry the location flow checks permissions, reads a position,
 * centres the camera and calls loadNearby; later entries restore the centre, zoom, city-search
 * flag and selection from MosqueCache. loadNearby shows a cached list for the region, refreshes
 * account access and favourites, then replaces the list from the nearby endpoint, and falls back
 * to the saved or prominent mosques when the request fails. Typed searches, search-screen
 * handoffs, prayer chips, camera-idle reports and card selection all work on these same list,
 * camera, selection and cache states, and bumpCamera is the shared way to move the camera.
 */
package dev.cyvinex.salahtime.ui.home

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.cyvinex.salahtime.data.preferredUpdatePrayer
import dev.cyvinex.salahtime.ui.location.EnableLocationDialog
import dev.cyvinex.salahtime.ui.location.PreciseLocationDialog
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRequest
import dev.cyvinex.salahtime.data.LOCATION_MAP_ZOOM
import dev.cyvinex.salahtime.data.LocationHelper
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary
import dev.cyvinex.salahtime.data.PlaceSuggestion
import dev.cyvinex.salahtime.data.ProminentMosques
import dev.cyvinex.salahtime.data.UiSessionCache
import dev.cyvinex.salahtime.maps.computeDynamicLevelOne
import dev.cyvinex.salahtime.maps.computeFixedRadiusView
import dev.cyvinex.salahtime.maps.levelOneLabelRadiusM
import dev.cyvinex.salahtime.maps.SEARCH_RADIUS_M
import dev.cyvinex.salahtime.maps.nearestMosqueTo
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Distances are hidden when the user's location is farther than this from the map center. */
private const val HIDE_DISTANCE_BEYOND_M = 500000.0

/**
 * Great-circle distance in metres by the haversine formula on a sphere of radius 6,371,000 m. h is
 * the squared half-chord between the points, and atan2(sqrt(h), sqrt(1 - h)) is half the central
 * angle. For example, two points 0.01 degrees of latitude apart on one meridian give about 1,112
 * m. The 500 km distance cutoff, the 5 km guest cap, the 250 m camera-move threshold, the
 * label-radius check and the bounds radius all rely on it, so every threshold in this file is in
 * metres.
 */
private fun haversineM(a: LatLng, b: LatLng): Double {
    val r = 6371000.0
    val dLat = Math.toRadians(b.latitude - a.latitude)
    val dLng = Math.toRadians(b.longitude - a.longitude)
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLng / 2).pow(2)
    return 2 * r * atan2(sqrt(h), sqrt(1 - h))
}

/**
 * Sets each mosque's distance from the user and sorts by it. When the user is unknown or far
 * from the map center, distances are set to 0 and the list is sorted by distance from the map center.
 */
private fun List<MosqueSummary>.withDistancesFromUser(userLocation: LatLng?, mapCenter: LatLng): List<MosqueSummary> {
    // An empty list is returned as the same instance, with no distance work and no copies.
    if (isEmpty()) return this
    // With no user location the map centre stands in as the origin. hideDistance is then true as
    // well, so the origin only affects results when the user is known.
    val origin = userLocation ?: mapCenter
    // Example: a user 600 km from the map centre passes the 500,000 m limit, so every distance
    // becomes 0 and the order follows distance from the map centre. A user 40 km away gets real
    // distances from their own position and the list is ordered nearest first.
    val hideDistance = userLocation == null ||
        haversineM(origin, mapCenter) > HIDE_DISTANCE_BEYOND_M
    // copy keeps each summary otherwise unchanged. In the hidden case the sort key is taken from
    // the map centre, because distanceMeters was just set to 0 for every entry and could not order
    // them.
    return map { m ->
        val d = if (hideDistance) 0.0 else haversineM(origin, LatLng(m.latitude, m.longitude))
        m.copy(distanceMeters = d)
    }.sortedBy { m ->
        if (hideDistance) haversineM(mapCenter, LatLng(m.latitude, m.longitude)) else m.distanceMeters
    }
}

private const val GUEST_RADIUS_M = 5_000.0

/**
 * Page size of the mosque list. Loads and searches reset the visible count to 20, and each Show
 * more adds 20, capped at the list size.
 */
private const val VIEWPORT_LIST_PAGE = 20

/**
 * Chips appear in this order after the Current chip. chip.id is compared with salahFilter to mark
 * the selected chip, chip.label is shown, and chip.apiValue is sent to the nearby endpoint and
 * becomes the cache key through prayerCacheKey. No chip id is "current", so the Current chip never
 * matches an entry here.
 */
private val PRAYER_CHIPS = listOf(
    SalahChip("fajr", "Fajr", "fajr"),
    SalahChip("dhuhr", "Dhuhr", "dhuhr"),
    SalahChip("asr", "Asr", "asr"),
    SalahChip("maghrib", "Maghrib", "maghrib"),
    SalahChip("isha", "Isha", "isha"),
    SalahChip("jummah", "Jum'ah", "jummah"),
)

/**
 * The map tab: search with suggestions, locate-me, prayer chips, banners and notes, the map page,
 * fetch again, the mosque cards with show more, the update panel and the two location dialogs.
 */
@Composable
fun HomeScreen(
    api: ApiClient,
    userLatLng: LatLng?,
    onUserLatLngChange: (LatLng) -> Unit,
    onOpenMosque: (String) -> Unit,
    onNavigateToAccount: () -> Unit,
    onNavigateToSearch: (String) -> Unit,
    onAddMosque: () -> Unit,
    onContactUs: () -> Unit,
    searchHandoffTick: Int,
    mapFocusTick: Int,
) {
    // The coroutine scope is tied to this composable, so searches, loads and favourite calls
    // launched on it are cancelled when HomeScreen leaves the composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // The cache and its snapshot are read once per entry into the composition. The snapshot seeds
    // the list, centre, both zooms, the city-search flag and the selection, so a return to the tab
    // shows the last map before any network call.
    val cache = remember { MosqueCache(context) }
    val snapshot = remember { cache.loadSnapshot() }
    val mosques = remember { mutableStateOf(snapshot?.mosques ?: emptyList()) }
    // Centre fallback order: the snapshot's centre, then the last cached device location, then
    // LocationHelper.WORLD_CENTER.
    val mapCenter = remember {
        mutableStateOf(
            snapshot?.let { LatLng(it.centerLat, it.centerLng) }
                ?: LocationHelper.readCached(context) ?: LocationHelper.WORLD_CENTER,
        )
    }
    // mapZoom tracks the camera as onCameraIdle reports it. labelReferenceZoom is the threshold
    // onCameraIdle compares against to clear the selection and that selectMosque compares with
    // before moving to a mosque. bumpCamera sets both to the same value on every programmatic
    // move.
    val mapZoom = remember { mutableFloatStateOf(snapshot?.zoom ?: LOCATION_MAP_ZOOM) }
    val labelReferenceZoom = remember { mutableFloatStateOf(snapshot?.labelReferenceZoom ?: LOCATION_MAP_ZOOM) }
    // Counts programmatic camera moves; bumpCamera increments it once per call.
    val cameraEpoch = remember { mutableIntStateOf(0) }
    // followUser is the key of the DisposableEffect below, so every change disposes the previous
    // location watch and, when true, starts a new one.
    val followUser = remember { mutableStateOf(false) }
    val hasCitySearch = remember { mutableStateOf(snapshot?.hasCitySearch ?: false) }
    val locationDenied = remember { mutableStateOf(false) }
    val locationGranted = remember { mutableStateOf(false) }
    val gpsUnavailable = remember { mutableStateOf(false) }
    val fetchingLocation = remember { mutableStateOf(false) }
    val showPreciseLocationDialog = remember { mutableStateOf(false) }
    val showEnableLocationDialog = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val offlineNote = remember { mutableStateOf<String?>(null) }
    val fetchStatusNote = remember { mutableStateOf<String?>(null) }
    // "current" selects the Current chip; any other value is an id from PRAYER_CHIPS.
    val salahFilter = remember { mutableStateOf("current") }
    val loading = remember { mutableStateOf(false) }
    // Seeded from the last account state, so a return to the map keeps access and hearts until the next load.
    val isSignedIn = remember { mutableStateOf(UiSessionCache.me?.authenticated == true) }
    // Like isSignedIn, these access flags and the tier come from the session cache until
    // loadNearby replaces them with the me() response.
    val canFavorite = remember { mutableStateOf(UiSessionCache.me?.access?.canFavorite == true) }
    val canUpdateTimes = remember { mutableStateOf(UiSessionCache.me?.access?.canUpdateTimes == true) }
    val accessTier = remember { mutableStateOf(UiSessionCache.me?.access?.tier ?: "guest") }
    // Favourite ids start from the session's cached favourites; loadNearby and toggleFavorite
    // replace the set later.
    val favoriteIds = remember { mutableStateOf(UiSessionCache.favorites.map { it.mosqueId }.toSet()) }
    // resultsRevealTotal is non-null only while setMosquesProgressively is revealing a list, and
    // drives the "Loading X of Y" line. resultsRevealLoaded counts the entries published so far.
    val resultsRevealTotal = remember { mutableStateOf<Int?>(null) }
    val resultsRevealLoaded = remember { mutableIntStateOf(0) }
    // Number of mosque cards composed below the map; it starts at one page.
    val listVisibleCount = remember { mutableIntStateOf(VIEWPORT_LIST_PAGE) }
    val selectedId = remember { mutableStateOf(snapshot?.selectedId) }
    val searchQuery = remember { mutableStateOf("") }
    val suggestions = remember { mutableStateOf(emptyList<PlaceSuggestion>()) }
    // Holds the pending autocomplete coroutine, so each keystroke, Clear or dismissal can cancel
    // it before anything else runs.
    val debounceJob = remember { mutableStateOf<Job?>(null) }
    // Hides the suggestion list after a search, Clear or pick; any new keystroke sets it back to
    // false.
    val suppressAutocomplete = remember { mutableStateOf(false) }
    val searchBusy = remember { mutableStateOf(false) }
    val placeName = remember { mutableStateOf<String?>(null) }
    val fetchAgainLoading = remember { mutableStateOf(false) }
    val mapPointerActive = remember { mutableStateOf(false) }
    // Last visible bounds reported by the map; onCameraIdle turns them into a radius hint for
    // loads.
    val cameraBounds = remember { mutableStateOf<LatLngBounds?>(null) }
    val bellMenu = remember { mutableStateOf(false) }
    val confirmNote = remember { mutableStateOf<String?>(null) }
    val updateOpen = remember { mutableStateOf(false) }
    // selectable, hidden and locked are only passed to selectMosque, which reads selectable and
    // writes hidden and locked from its opensDetails flag.
    val selectable = remember { mutableStateOf(true) }
    val hidden = remember { mutableStateOf(false) }
    val locked = remember { mutableStateOf(false) }

    // Receives a map from permission name to grant result for the fine and coarse location request
    // that promptForLocation launches.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        onLocationPermissionResult(
            scope, context, onUserLatLngChange, locationDenied, locationGranted, gpsUnavailable, followUser,
            fetchingLocation, mosques, listVisibleCount, mapCenter, mapZoom, labelReferenceZoom, cameraEpoch,
            showPreciseLocationDialog, showEnableLocationDialog, cache, api, userLatLng, hasCitySearch, error,
            offlineNote, salahFilter, loading, isSignedIn, canFavorite, canUpdateTimes, accessTier, favoriteIds,
            fetchStatusNote, resultsRevealTotal, resultsRevealLoaded, selectedId, granted,
        )
    }
    // Runs once per entry into the composition. After home has been bootstrapped the camera comes
    // back from the cache and no permission request is made; otherwise the location flow starts.
    // homeBootstrapped is set after a successful location load and after a full permission
    // refusal, not when a position could not be read.
    LaunchedEffect(Unit) {
        if (UiSessionCache.homeBootstrapped) {
            restoreMapFromCache(cache, mapCenter, labelReferenceZoom, hasCitySearch, selectedId, followUser, mapZoom)
        } else {
            promptForLocation(
                context, scope, launcher, onUserLatLngChange, locationDenied, locationGranted, gpsUnavailable, followUser,
                fetchingLocation, mosques, listVisibleCount, mapCenter, mapZoom, labelReferenceZoom, cameraEpoch,
                showPreciseLocationDialog, showEnableLocationDialog, cache, api, userLatLng, hasCitySearch, error,
                offlineNote, salahFilter, loading, isSignedIn, canFavorite, canUpdateTimes, accessTier, favoriteIds,
                fetchStatusNote, resultsRevealTotal, resultsRevealLoaded, selectedId,
            )
        }
    }
    // Turning follow on starts LocationHelper.watchLocation inside locationWatchEffect; turning it
    // off disposes the effect, which calls the stop function the watch returned.
    DisposableEffect(followUser.value) {
        locationWatchEffect(
            context, followUser, onUserLatLngChange, scope, mosques, mapCenter, mapZoom, labelReferenceZoom,
            cameraEpoch, fetchingLocation, cache, api, userLatLng, locationGranted, gpsUnavailable,
            showPreciseLocationDialog, showEnableLocationDialog, hasCitySearch, error, offlineNote, salahFilter,
            loading, isSignedIn, canFavorite, canUpdateTimes, listVisibleCount, accessTier, resultsRevealLoaded,
            locationDenied, favoriteIds, fetchStatusNote, resultsRevealTotal, selectedId,
        )
    }
    DisposableEffect(Unit) {
        // Keyed on Unit, so PersistCacheOnDispose runs once and the result it returns is disposed
        // only when HomeScreen leaves the composition.
        PersistCacheOnDispose(mosques, mapCenter, mapZoom, labelReferenceZoom, cache, hasCitySearch, selectedId)
    }
    // A place chosen on the search screen arrives through UiSessionCache.citySearchHandoff.
    LaunchedEffect(searchHandoffTick) {
        // The handoff is cleared before it is applied, so a later tick with no new handoff returns
        // here and the same place is applied once.
        val handoff = UiSessionCache.citySearchHandoff ?: return@LaunchedEffect
        UiSessionCache.citySearchHandoff = null
        // Applied like a typed search: guest cap, camera on the result nearest the place,
        // progressive reveal, cache save and closed suggestions. The handoff label becomes the
        // place name shown as "Near …".
        applySearchResults(
            userLatLng, offlineNote, isSignedIn, accessTier, mosques, error, mapCenter, mapZoom, labelReferenceZoom,
            cameraEpoch, followUser, resultsRevealTotal, resultsRevealLoaded, listVisibleCount, hasCitySearch,
            placeName, cache, selectedId, focusManager, suggestions, debounceJob, suppressAutocomplete,
            LatLng(handoff.centerLat, handoff.centerLng), handoff.mosques, handoff.label,
        )
    }
    // "View on map" from favourites or the detail screen arrives through UiSessionCache.mapMosqueFocus.
    LaunchedEffect(mapFocusTick) {
        val focus = UiSessionCache.mapMosqueFocus ?: return@LaunchedEffect
        // Cleared before use for the same reason as the search handoff.
        UiSessionCache.mapMosqueFocus = null
        // Centres on the mosque at LOCATION_MAP_ZOOM and selects it directly, without
        // selectMosque's featured-mosque and user-location checks, so any id from favourites or
        // details is selected.
        bumpCamera(mapCenter, mapZoom, labelReferenceZoom, cameraEpoch, LatLng(focus.lat, focus.lng), LOCATION_MAP_ZOOM)
        setSelectedId(selectedId, focus.mosqueId)
    }
    // Backs the confirm and edit panels: marks the mosque fresh in the list and cache, then
    // reloads around the current camera centre.
    val onTimesChanged: (MosqueSummary) -> Unit = { m ->
        onMosqueTapped(
            m, scope, mapCenter, mapZoom, labelReferenceZoom, cache, hasCitySearch, selectedId, api, userLatLng,
            mosques, locationDenied, error, offlineNote, salahFilter, loading, isSignedIn, canFavorite,
            canUpdateTimes, accessTier, favoriteIds, fetchStatusNote, resultsRevealTotal, resultsRevealLoaded,
            cameraEpoch, followUser, listVisibleCount,
        )
    }
    // Resolved on every recomposition, so it turns null as soon as the selected id is no longer in
    // the list, which hides the edit and bell controls and the update panel.
    val selectedMosque = mosques.value.firstOrNull { it.id == selectedId.value }

    // The whole tab scrolls as one column and the mosque cards are ordinary children, so
    // listVisibleCount is what bounds how many cards are composed.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { q ->
                    searchQuery.value = q
                    suppressAutocomplete.value = false
                    debounceJob.value?.cancel()
                    if (q.isBlank()) {
                        // Blank text only clears the suggestions; the earlier job was already
                        // cancelled above and no request is started.
                        suggestions.value = emptyList()
                    } else {
                        // Every change cancels the previous job first, so only the newest query's
                        // autocomplete can still complete. The query is trimmed and the map centre
                        // state is handed along with it.
                        debounceJob.value = scope.launch { homeScreenAutocomplete(api, q.trim(), mapCenter, suggestions) }
                    }
                },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("Search a city or place") },
                trailingIcon = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Clear appears only while the field has text. It empties the query and
                        // suggestions, cancels autocomplete, suppresses the list and drops focus.
                        if (searchQuery.value.isNotEmpty()) {
                            TextButton(onClick = {
                                exitSearchEditing(focusManager, suggestions, debounceJob, suppressAutocomplete, searchQuery)
                            }) { Text("Clear") }
                        }
                        HomeScreenSearchButton(
                            focusManager, onNavigateToSearch, searchQuery, suggestions, debounceJob,
                            suppressAutocomplete, searchBusy,
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    scope.launch {
                        // The keyboard Search action runs the query on the screen scope; runSearch
                        // returns at once for blank text, so an empty field does nothing.
                        runSearch(
                            api, userLatLng, searchBusy, error, offlineNote, resultsRevealTotal, focusManager,
                            suggestions, debounceJob, suppressAutocomplete, mapCenter, isSignedIn, accessTier, mosques,
                            mapZoom, labelReferenceZoom, cameraEpoch, followUser, resultsRevealLoaded, listVisibleCount,
                            hasCitySearch, placeName, cache, selectedId, searchQuery.value,
                        )
                    }
                }),
            )
            // While a position is being read the Locate me button is replaced by a spinner, so it
            // cannot be pressed again mid-read.
            if (fetchingLocation.value) {
                CircularProgressIndicator(Modifier.padding(8.dp).size(24.dp))
            } else {
                TextButton(onClick = {
                    scope.launch {
                        locateAndLoadNearby(
                            context, onUserLatLngChange, focusManager, suggestions, debounceJob, suppressAutocomplete,
                            searchQuery, selectedId, fetchingLocation, showEnableLocationDialog, hasCitySearch, mapCenter,
                            mapZoom, labelReferenceZoom, cameraEpoch, followUser, mosques, cache, api, userLatLng,
                            locationDenied, error, offlineNote, salahFilter, loading, isSignedIn, canFavorite,
                            canUpdateTimes, accessTier, favoriteIds, fetchStatusNote, resultsRevealTotal,
                            resultsRevealLoaded, listVisibleCount,
                        )
                    }
                }) { Text("Locate me") }
            }
        }
        // Suggestions render below the field only until a search, Clear or pick sets
        // suppressAutocomplete; typing shows them again.
        if (!suppressAutocomplete.value) {
            suggestions.value.forEach { s ->
                Column(
                    Modifier.fillMaxWidth().clickable {
                        applySuggestion(
                            s, scope, searchQuery, api, userLatLng, searchBusy, error, offlineNote, resultsRevealTotal,
                            focusManager, suggestions, debounceJob, suppressAutocomplete, mapCenter, isSignedIn,
                            accessTier, mosques, mapZoom, labelReferenceZoom, cameraEpoch, followUser,
                            resultsRevealLoaded, listVisibleCount, hasCitySearch, placeName, cache, selectedId,
                        )
                    }.padding(horizontal = 16.dp, vertical = 6.dp),
                ) {
                    // A suggestion with no main text shows its full description instead, or an
                    // empty line when that is null too.
                    Text(s.mainText ?: s.description.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                    s.secondaryText?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Current chip: shows the cached "current" list for the camera centre, then reloads
            // without a prayer filter.
            FilterChip(
                selected = salahFilter.value == "current",
                onClick = {
                    onCurrentRegionSelected(
                        cache, scope, salahFilter, mapCenter, userLatLng, mosques, api, locationDenied, hasCitySearch,
                        error, offlineNote, loading, isSignedIn, canFavorite, canUpdateTimes, accessTier, favoriteIds,
                        fetchStatusNote, resultsRevealTotal, resultsRevealLoaded, mapZoom, labelReferenceZoom,
                        cameraEpoch, followUser, selectedId, listVisibleCount,
                    )
                },
                label = { Text("Current") },
            )
            // A chip is selected when salahFilter equals its id. Tapping shows the cached list for
            // that prayer at once, if any, and then starts a fresh load.
            PRAYER_CHIPS.forEach { chip ->
                FilterChip(
                    selected = salahFilter.value == chip.id,
                    onClick = {
                        onSalahChipSelected(
                            chip, cache, scope, salahFilter, mapCenter, userLatLng, mosques, api, locationDenied,
                            hasCitySearch, error, offlineNote, loading, isSignedIn, canFavorite, canUpdateTimes,
                            accessTier, favoriteIds, fetchStatusNote, resultsRevealTotal, resultsRevealLoaded, mapZoom,
                            labelReferenceZoom, cameraEpoch, followUser, selectedId, listVisibleCount,
                        )
                    },
                    label = { Text(chip.label) },
                )
            }
        }
        // One banner covers both a refused permission and a missing GPS reading; HomeScreenBanner
        // receives only the denied flag.
        if (locationDenied.value || gpsUnavailable.value) HomeScreenBanner(locationDenied)
        // Notes stack in this fixed order and nulls are skipped. The place name shows as "Near …"
        // only while hasCitySearch is true, so it disappears once a nearby load ends the city
        // search.
        listOfNotNull(
            error.value,
            offlineNote.value,
            fetchStatusNote.value,
            confirmNote.value,
            placeName.value?.takeIf { hasCitySearch.value }?.let { "Near $it" },
        ).forEach { note ->
            Text(note, Modifier.padding(horizontal = 12.dp, vertical = 2.dp), style = MaterialTheme.typography.bodySmall)
        }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Shown only during a progressive reveal, for example "Loading 12 of 14".
        resultsRevealTotal.value?.let { total ->
            Text(
                "Loading ${resultsRevealLoaded.intValue} of $total",
                Modifier.padding(horizontal = 12.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The map reports centre, zoom and visible bounds when the camera settles; onCameraIdle
        // records them and may start a load for the new region.
        MapWebView(
            Modifier.fillMaxWidth().height(280.dp).pointerInput(Unit) {
                awaitEachGesture { trackMapPointer(mapPointerActive) }
            },
            mapCenter.value,
            mapZoom.floatValue,
            mosques.value,
            onOpenMosque,
        ) { c, zoom, span ->
            onCameraIdle(
                userLatLng, scope, mapCenter, mapZoom, cameraBounds, labelReferenceZoom, selectedId, mosques, loading,
                locationGranted, fetchAgainLoading, cache, api, locationDenied, hasCitySearch, error, offlineNote,
                salahFilter, isSignedIn, canFavorite, canUpdateTimes, accessTier, favoriteIds, fetchStatusNote,
                resultsRevealTotal, resultsRevealLoaded, cameraEpoch, followUser, listVisibleCount, c, zoom, span,
            )
        }
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Fetch again is disabled while fetchAgainLoading is set, which also blocks
            // camera-idle loads in onCameraIdle.
            TextButton(
                onClick = {
                    launchRefresh(
                        scope, fetchAgainLoading, cache, api, userLatLng, mapCenter, mosques, locationDenied,
                        hasCitySearch, error, offlineNote, salahFilter, loading, isSignedIn, canFavorite,
                        canUpdateTimes, accessTier, favoriteIds, fetchStatusNote, resultsRevealTotal,
                        resultsRevealLoaded, mapZoom, labelReferenceZoom, cameraEpoch, followUser, selectedId,
                        listVisibleCount,
                    )
                },
                enabled = !fetchAgainLoading.value,
            ) { Text("Fetch again") }
            if (fetchAgainLoading.value) CircularProgressIndicator(Modifier.size(20.dp))
            // Edit schedule and the bell menu exist only while the selected id still resolves to a
            // mosque in the current list.
            if (selectedMosque != null) {
                TextButton(onClick = { updateOpen.value = true }) { Text("Edit schedule") }
                Box {
                    TextButton(onClick = { bellMenu.value = true }) { Text("🔔 Times") }
                    DropdownMenu(expanded = bellMenu.value, onDismissRequest = { bellMenu.value = false }) {
                        DropdownMenuItem(
                            text = { Text("Confirm times") },
                            onClick = {
                                scope.launch {
                                    // Runs on the screen scope; on success the callback marks this
                                    // mosque fresh, saves the cache and reloads around the camera
                                    // centre.
                                    confirmTimes(
                                        context, userLatLng, api, selectedMosque,
                                        { onTimesChanged(selectedMosque) }, bellMenu, confirmNote,
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
        // Opened by Edit schedule and shown only while the selection still resolves. The panel
        // gets the prayer the mosque's summary prefers for an update, and the same onTimesChanged
        // callback as the confirm action.
        if (updateOpen.value && selectedMosque != null) {
            MosqueCardContent(
                selectedMosque, selectedMosque.preferredUpdatePrayer(), api, userLatLng, updateOpen,
                { onTimesChanged(selectedMosque) }, onNavigateToAccount,
            )
        }
        // key(m.id) ties each card's composition to its mosque, so card state follows the mosque
        // when the list is reordered by distance or replaced by a reload.
        mosques.value.take(listVisibleCount.intValue).forEach { m ->
            key(m.id) {
                // Select and Open map both go through selectMosque; only Open map passes
                // opensDetails = true, which also moves the camera and sets hidden and locked.
                // Directions show only when the user's position is known. Open details reports
                // just the id to onOpenMosque.
                MosqueDiscoveryCard(
                    mosque = m,
                    isFavorite = m.id in favoriteIds.value,
                    isSelected = m.id == selectedId.value,
                    showDirections = userLatLng != null,
                    signedIn = isSignedIn.value,
                    userLocation = userLatLng,
                    api = api,
                    onSelect = {
                        selectMosque(
                            userLatLng, selectable, followUser, selectedId, hidden, locked, mosques, mapZoom,
                            labelReferenceZoom, mapCenter, cameraEpoch, m.id,
                        )
                    },
                    onOpenDetails = { notifyMosqueSelected(onOpenMosque, m) },
                    onToggleFavorite = {
                        toggleFavorite(scope, onNavigateToAccount, api, isSignedIn, canFavorite, favoriteIds, error, m.id)
                    },
                    onNeedAccount = onNavigateToAccount,
                    onOpenMap = {
                        selectMosque(
                            userLatLng, selectable, followUser, selectedId, hidden, locked, mosques, mapZoom,
                            labelReferenceZoom, mapCenter, cameraEpoch, m.id, opensDetails = true,
                        )
                    },
                )
            }
        }
        // Show more appears only while cards are cut off; showMoreMosques never raises the count
        // above the list size, so the button goes away on the last page.
        if (mosques.value.size > listVisibleCount.intValue) {
            TextButton(
                onClick = { showMoreMosques(mosques.value, listVisibleCount) },
                modifier = Modifier.padding(horizontal = 8.dp),
            ) { Text("Show more") }
        }
        Row(Modifier.padding(horizontal = 8.dp)) {
            TextButton(onClick = onAddMosque) { Text("Add a mosque") }
            TextButton(onClick = onContactUs) { Text("Contact us") }
        }
    }

    // The enable-location dialog's settings action closes the dialog first, then opens the
    // location settings LocationHelper picks.
    if (showEnableLocationDialog.value) {
        EnableLocationDialog(
            onDismiss = { showEnableLocationDialog.value = false },
            onOpenSettings = { openLocationSettingsFromPrompt(context, showEnableLocationDialog) },
        )
    }
    // Shown for coarse-only access; its settings action also closes the dialog before opening
    // settings.
    if (showPreciseLocationDialog.value) {
        PreciseLocationDialog(
            onDismiss = { showPreciseLocationDialog.value = false },
            onOpenSettings = { openLocationSettingsFromRationale(context, showPreciseLocationDialog) },
        )
    }
}

/*
 * Home screen helpers: state readers and writers, camera updates, mosque selection,
 * progressive list loading and cache persistence.
 */
private var MutableState<Boolean>.selectable: Boolean
    get() = value
    set(z) { value = z }
/**
 * Each accessor in this block only forwards to value, intValue or floatValue, so reading or
 * writing through one is the same as using the holder directly and triggers the same
 * recomposition.
 */
private var MutableState<Boolean>.panelOpen: Boolean
    get() = value
    set(z) { value = z }
private var MutableState<Boolean>.sheetShown: Boolean
    get() = value
    set(z) { value = z }
private var MutableState<Boolean>.mapReady: Boolean
    get() = value
    set(z) { value = z }
/**
 * Written by applyLevelOneDynamic, applyLevelOneSearch and selectMosque to switch follow mode.
 */
private var MutableState<Boolean>.following: Boolean
    get() = value
    set(z) { value = z }
private var MutableState<Boolean>.loading: Boolean
    get() = value
    set(z) { value = z }
/**
 * runSearch sets this true before its request and back to false in finally.
 */
private var MutableState<Boolean>.searching: Boolean
    get() = value
    set(z) { value = z }
/**
 * Read by selectMosque to find the target mosque and by setMosquesProgressively to append each
 * chunk.
 */
private val MutableState<List<MosqueSummary>>.mosques: List<MosqueSummary>
    get() = value
private var MutableState<Boolean>.busy: Boolean
    get() = value
    set(z) { value = z }
private var MutableState<Boolean>.dismissed: Boolean
    get() = value
    set(z) { value = z }
private val MutableState<String>.query: String
    get() = value
private val MutableState<String>.searchText: String
    get() = value
private val MutableState<String>.typedText: String
    get() = value
private var MutableState<Boolean>.detailsOpen: Boolean
    get() = value
    set(z) { value = z }
private val MutableIntState.count: Int
    get() = intValue
private val MutableState<LatLng>.cameraTarget: LatLng
    get() = value
private val MutableFloatState.mapZoom: Float
    get() = floatValue
private val MutableState<String>.title: String
    get() = value
private var MutableState<Boolean>.pinned: Boolean
    get() = value
    set(z) { value = z }
private val MutableState<String>.selectedId: String
    get() = value
private var MutableState<Boolean>.expanded: Boolean
    get() = value
    private set(v) { value = v }
private var MutableState<Boolean>.animating: Boolean
    get() = value
    private set(v) { value = v }
private val MutableState<Set<String>>.favourites: Set<String>
    get() = value
private val MutableState<String>.keyword: String
    get() = value
/**
 * persistCache reads the selection through this to store it with the snapshot.
 */
private val MutableState<String?>.selectedKey: String?
    get() = value
private var MutableState<Boolean>.locked: Boolean
    get() = value
    private set(v) { value = v }
private var MutableState<Boolean>.hidden: Boolean
    get() = value
    private set(v) { value = v }
private val MutableState<LatLngBounds?>.bounds: LatLngBounds?
    get() = value
private val MutableFloatState.labelReferenceZoom: Float
    get() = floatValue
private val MutableState<String>.label: String
    get() = value
private val MutableState<List<PlaceSuggestion>>.suggestions: List<PlaceSuggestion>
    get() = value
private var MutableState<Boolean>.checked: Boolean
    get() = value
    private set(v) { value = v }
private var MutableState<Boolean>.ready: Boolean
    get() = value
    private set(z) { value = z }
/**
 * Written by applyLevelOneDynamic to end a city search and read by persistCache to store the flag.
 */
private var MutableState<Boolean>.citySearchActive: Boolean
    get() = value
    private set(z) { value = z }
private val MutableState<Int?>.resultsRevealTotal: Int?
    get() = value
private val MutableIntState.resultsRevealLoaded: Int
    get() = intValue
private val MutableState<String>.filter: String
    get() = value
private val MutableState<Job?>.job: Job?
    get() = value
/**
 * Read by bumpCamera when it increments the epoch.
 */
private val MutableIntState.cameraEpoch: Int
    get() = intValue
private var MutableState<Boolean>.open: Boolean
    get() = value
    private set(z) { value = z }
private var MutableState<Boolean>.visible: Boolean
    get() = value
    private set(z) { value = z }
/**
 * Moves the camera by writing the centre and both zoom states together, then increments
 * cameraEpoch. Because the label reference zoom is reset to the new zoom, onCameraIdle clears the
 * selection once the user zooms out below the zoom of the last programmatic move. Example: a move
 * to zoom 14 leaves mapZoom and labelReferenceZoom at 14 and the epoch one higher.
 */
internal fun bumpCamera(
    mapCenterState: MutableState<LatLng>,
    mapZoomState: MutableFloatState,
    labelReferenceZoomState: MutableFloatState,
    cameraEpochState: MutableIntState,
    target: LatLng,
    zoom: Float,
) {
    mapCenterState.value = target
    mapZoomState.floatValue = zoom
    labelReferenceZoomState.floatValue = zoom
    cameraEpochState.intValue = cameraEpochState.cameraEpoch + 1
}

/**
 * Fits the camera to a position and the mosque list through computeDynamicLevelOne, then stops
 * follow mode and ends any city search. loadNearby calls it after a non-empty response when
 * fitCamera is set, and the location watch calls it for each update while a list is shown.
 */
private fun applyLevelOneDynamic(
    mapCenterState: MutableState<LatLng>,
    mapZoomState: MutableFloatState,
    labelReferenceZoomState: MutableFloatState,
    cameraEpochState: MutableIntState,
    followUserState: MutableState<Boolean>,
    hasCitySearchState: MutableState<Boolean>,
    user: LatLng,
    list: List<MosqueSummary>,
) {
    // An empty list leaves the camera, followUser and hasCitySearch states unchanged.
    if (list.isEmpty()) return
    val view = computeDynamicLevelOne(user, list)
    bumpCamera(mapCenterState, mapZoomState, labelReferenceZoomState, cameraEpochState, view.center, view.zoom)
    followUserState.following = false
    hasCitySearchState.citySearchActive = false
}

/**
 * Frames search results on the mosque nearest the search centre, or on the centre itself when
 * nearestMosqueTo returns null. Follow mode is turned off, but hasCitySearch is left to the
 * caller; applySearchResults sets it true afterwards.
 */
private fun applyLevelOneSearch(
    mapCenterState: MutableState<LatLng>,
    mapZoomState: MutableFloatState,
    labelReferenceZoomState: MutableFloatState,
    cameraEpochState: MutableIntState,
    followUserState: MutableState<Boolean>,
    user: LatLng,
    list: List<MosqueSummary>,
) {
    val nearest = nearestMosqueTo(user, list)
    val center = nearest?.let { LatLng(it.latitude, it.longitude) } ?: user
    // Uses the fixed search radius around the centre rather than fitting the list.
    val view = computeFixedRadiusView(center, SEARCH_RADIUS_M)
    bumpCamera(mapCenterState, mapZoomState, labelReferenceZoomState, cameraEpochState, view.center, view.zoom)
    followUserState.following = false
}

/**
 * Resets the search field completely: suggestions, pending autocomplete, the suppression flag, the
 * text and focus. clearFocus(true) forces focus off the field even if it would otherwise keep it.
 */
internal fun exitSearchEditing(
    focusManager: FocusManager,
    suggestions: MutableState<List<PlaceSuggestion>>,
    debounceJob: MutableState<Job?>,
    suppressAutocomplete: MutableState<Boolean>,
    searchQuery: MutableState<String>,
) {
    suggestions.value = emptyList()
    debounceJob.value?.cancel()
    suppressAutocomplete.value = true
    searchQuery.value = ""
    focusManager.clearFocus(true)
}

/**
 * Same as exitSearchEditing except that the typed text stays, so the field still shows the query
 * that was just searched.
 */
internal fun dismissSuggestions(
    focusManager: FocusManager,
    suggestions: MutableState<List<PlaceSuggestion>>,
    debounceJob: MutableState<Job?>,
    suppressAutocomplete: MutableState<Boolean>,
) {
    suggestions.value = emptyList()
    debounceJob.value?.cancel()
    suppressAutocomplete.value = true
    focusManager.clearFocus(true)
}

// Guests only get mosques within 5 km of the center.
private fun applyGuestCap(list: List<MosqueSummary>, center: LatLng, guest: Boolean) =
    if (!guest) list else list.filter {
        // Distances from haversineM are in metres, so GUEST_RADIUS_M is the 5 km cap; non-guests get
        // the list back unfiltered.
        haversineM(center, LatLng(it.latitude, it.longitude)) <= GUEST_RADIUS_M
    }

/**
 * Handles a card's Select and Open map actions. Ids that ProminentMosques marks as featured are
 * ignored entirely. Without a user position, or when selectable is false, nothing is selected and
 * followUser is set true, which starts the location watch through the DisposableEffect. Otherwise
 * the id becomes the selection, and hidden and locked take the value of opensDetails.
 */
private fun selectMosque(
    userLatLng: LatLng?,
    selectableState: MutableState<Boolean>,
    followUserState: MutableState<Boolean>,
    selectedIdState: MutableState<String?>,
    hiddenState: MutableState<Boolean>,
    lockedState: MutableState<Boolean>,
    mosquesState: MutableState<List<MosqueSummary>>,
    mapZoomState: MutableFloatState,
    labelReferenceZoomState: MutableFloatState,
    mapCenterState: MutableState<LatLng>,
    cameraEpochState: MutableIntState,
    id: String,
    opensDetails: Boolean = false,
) {
    if (ProminentMosques.isFeaturedId(id)) return
    if (!selectableState.selectable || userLatLng == null) {
        followUserState.following = true
        return
    }
    selectedIdState.value = id
    hiddenState.hidden = opensDetails
    lockedState.locked = opensDetails
    // Only Open map moves the camera; a plain Select leaves it in place. If the target is no
    // longer in the list the function stops here, with the selection already written.
    if (opensDetails) {
        val target = mosquesState.mosques.firstOrNull { it.id == id } ?: return
        val targetLatLng = LatLng(target.latitude, target.longitude)
        // When the map zoom is below the label reference zoom, the view is recomputed around the
        // target; otherwise the camera centres on the target at the map zoom, which is then the
        // larger of the two.
        if (mapZoomState.mapZoom < labelReferenceZoomState.labelReferenceZoom) {
            val view = computeDynamicLevelOne(targetLatLng, mosquesState.mosques)
            bumpCamera(mapCenterState, mapZoomState, labelReferenceZoomState, cameraEpochState, view.center, view.zoom)
        } else {
            // Example: map zoom 16 with reference 14 centres on the target at 16 and resets the
            // reference zoom to 16 through bumpCamera.
            bumpCamera(
                mapCenterState, mapZoomState, labelReferenceZoomState, cameraEpochState,
                targetLatLng, maxOf(mapZoomState.mapZoom, labelReferenceZoomState.labelReferenceZoom),
            )
        }
    }
}

// Long lists are revealed in chunks of six, 70 ms apart.
private suspend fun setMosquesProgressively(
    mosquesState: MutableState<List<MosqueSummary>>,
    resultsRevealTotalState: MutableState<Int?>,
    resultsRevealLoadedState: MutableIntState,
    list: List<MosqueSummary>,
    total: Int? = null,
    enabled: Boolean = false,
) {
    // Lists of six or fewer, or calls with reveal disabled, are published in one step and clear
    // the reveal total.
    if (!enabled || list.size <= 6) {
        // The reveal total is cleared even when no reveal ran, so a one-step publish also ends any
        // earlier "Loading" line.
        mosquesState.value = list
        resultsRevealTotalState.value = null
        resultsRevealLoadedState.intValue = list.size
        return
    }
    // The reveal total holds the expected total (or the list size) for the whole reveal and
    // returns to null only after the last chunk.
    resultsRevealTotalState.value = total ?: list.size
    // Clearing the list before the first chunk makes the reveal start from zero, so cards and
    // markers fill in chunk by chunk.
    resultsRevealLoadedState.intValue = 0
    mosquesState.value = emptyList()
    // For 14 mosques this publishes 6, 12 and then 14 entries, with 70 ms after each, 210 ms in
    // total. Cancellation during a delay stops here with a partial list and the total still set.
    for (chunk in list.chunked(6)) {
        mosquesState.value = mosquesState.mosques + chunk
        resultsRevealLoadedState.intValue = mosquesState.mosques.size
        delay(70)
    }
    // Reached only after the last chunk and its delay have passed without cancellation.
    resultsRevealTotalState.value = null
}

/**
 * Cache key for a prayer filter. A null apiValue, as for the Current chip, maps to "current", so
 * the Current chip and a call with no prayer share one cache slot.
 */
private fun prayerCacheKey(methodId: String?): String = methodId ?: "current"

/**
 * The default prayerKey "current" equals prayerCacheKey(null). loadNearby passes its own key, so
 * each prayer filter keeps a separate cached list, while searches and markMosqueTimesFresh save
 * into the "current" slot.
 */
internal fun persistCache(
    cache: MosqueCache,
    labelReferenceZoomState: MutableFloatState,
    hasCitySearchState: MutableState<Boolean>,
    selectedIdState: MutableState<String?>,
    nearby: List<MosqueSummary>,
    center: LatLng,
    zoom: Float,
    prayerKey: String = "current",
) {
    // Saves the current label reference zoom, city-search flag and selected id together with the
    // list, centre and zoom passed in.
    cache.saveNearby(
        nearby,
        center,
        zoom,
        prayerKey,
        labelReferenceZoomState.labelReferenceZoom,
        hasCitySearchState.citySearchActive,
        selectedIdState.selectedKey,
    )
}

/**
 * Marks one mosque fresh in memory after its times were confirmed or edited, then saves the whole
 * list. Other summaries are kept as the same instances. The saved zoom is at least the label
 * reference zoom; for example map zoom 11 with reference 13 saves 13.
 */
private fun markMosqueTimesFresh(
    mosques: MutableState<List<MosqueSummary>>,
    mapCenter: MutableState<LatLng>,
    mapZoom: MutableFloatState,
    labelReferenceZoom: MutableFloatState,
    cache: MosqueCache,
    hasCitySearch: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    mosqueId: String,
) {
    val current = mosques.value
    val updated = current.map { summary ->
        if (summary.id == mosqueId) {
            summary.copy(freshnessStatus = "fresh", needsUpdate = false, anyPrayerNeedsUpdate = false)
        } else {
            summary
        }
    }
    setMosques(mosques, updated)
    persistCache(
        cache = cache,
        labelReferenceZoomState = labelReferenceZoom,
        hasCitySearchState = hasCitySearch,
        selectedIdState = selectedId,
        nearby = mosques.value,
        center = mapCenter.value,
        zoom = mapZoom.floatValue.coerceAtLeast(labelReferenceZoom.floatValue),
    )
}

/**
 * Used on later entries instead of the location prompt. With no snapshot every state keeps the
 * value it was remembered with. The mosque list is not touched here; it was already seeded from
 * the snapshot read when HomeScreen entered the composition.
 */
private fun restoreMapFromCache(
    cache: MosqueCache,
    mapCenter: MutableState<LatLng>,
    labelReferenceZoom: MutableFloatState,
    hasCitySearch: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    followUser: MutableState<Boolean>,
    mapZoom: MutableFloatState,
) {
    val cached = cache.loadSnapshot() ?: return
    setMapCenter(mapCenter, LatLng(cached.centerLat, cached.centerLng))
    // Both zoom states start from the snapshot's label reference zoom.
    setZoomLevel(mapZoom, cached.labelReferenceZoom)
    setMinimumZoom(labelReferenceZoom, cached.labelReferenceZoom)
    setHasCitySearch(hasCitySearch, cached.hasCitySearch)
    setSelectedId(selectedId, cached.selectedId)
    // A restored map does not follow the user.
    setFollowUser(followUser, false)
}

/**
 * Shared end of typed searches and search-screen handoffs: applies the guest cap, frames the
 * camera, reveals the list, marks a city search, records the place name, saves and closes
 * suggestions. A user counts as a guest only when not signed in and the tier is exactly "guest".
 */
@Suppress("LongParameterList")
private suspend fun applySearchResults(
    userLatLng: LatLng?,
    offlineNote: MutableState<String?>,
    isSignedIn: MutableState<Boolean>,
    accessTier: MutableState<String>,
    mosques: MutableState<List<MosqueSummary>>,
    error: MutableState<String?>,
    mapCenter: MutableState<LatLng>,
    mapZoom: MutableFloatState,
    labelReferenceZoom: MutableFloatState,
    cameraEpoch: MutableIntState,
    followUser: MutableState<Boolean>,
    resultsRevealTotal: MutableState<Int?>,
    resultsRevealLoaded: MutableIntState,
    listVisibleCount: MutableIntState,
    hasCitySearch: MutableState<Boolean>,
    selectedPlaceName: MutableState<String?>,
    cache: MosqueCache,
    selectedId: MutableState<String?>,
    focusManager: FocusManager,
    suggestions: MutableState<List<PlaceSuggestion>>,
    debounceJob: MutableState<Job?>,
    suppressAutocomplete: MutableState<Boolean>,
    searchCenter: LatLng,
    results: List<MosqueSummary>,
    placeName: String? = null,
    searchTotalEstimate: Int? = null,
) {
    // Any earlier offline note is cleared first, so it does not stay up beside fresh search
    // results.
    setOfflineNote(offlineNote, null)
    val trimmedResults = applyGuestCap(
        results,
        searchCenter,
        !isSignedIn.value && accessTier.value == "guest",
    )
    // Empty results after the cap keep the current list and camera untouched; only the message
    // depends on whether a list was already shown.
    if (trimmedResults.isEmpty()) {
        if (mosques.value.isEmpty()) {
            setError(error, "No mosques found for that search.")
        } else {
            setError(error, "No mosques found in that area. Previous mosques stay on the map.")
        }
        return
    }
    applyLevelOneSearch(
        mapCenterState = mapCenter,
        mapZoomState = mapZoom,
        labelReferenceZoomState = labelReferenceZoom,
        cameraEpochState = cameraEpoch,
        followUserState = followUser,
        user = searchCenter,
        list = trimmedResults,
    )
    // Distances are measured from the user, but ordering falls back to distance from the search
    // centre when the user is unknown or more than 500 km from it.
    val trimmedWithDistance = trimmedResults.withDistancesFromUser(userLatLng, searchCenter)
    // Example: a server count of 57 with 14 mosques left after the cap shows "Loading 6 of 57",
    // then 12, then 14, and clears the line. Without a server count the total is 14.
    val totalEstimate = searchTotalEstimate ?: trimmedResults.size
    setMosquesProgressively(
        mosquesState = mosques,
        resultsRevealTotalState = resultsRevealTotal,
        resultsRevealLoadedState = resultsRevealLoaded,
        list = trimmedWithDistance,
        total = totalEstimate,
        enabled = true,
    )
    // Each successful search resets the visible count to one page.
    setVisibleCount(listVisibleCount, VIEWPORT_LIST_PAGE)
    // A true flag makes later loadNearby calls take the progressive path and still allows loading
    // while location is denied.
    setHasCitySearch(hasCitySearch, true)
    // A null or blank name keeps the previous place name.
    placeName
        ?.takeIf { it.isNotBlank() }
        ?.let { setSelectedPlaceName(selectedPlaceName, it) }
    // No prayer key is passed, so results are saved under the "current" slot at the camera
    // position applyLevelOneSearch just set.
    persistCache(
        cache = cache,
        labelReferenceZoomState = labelReferenceZoom,
        hasCitySearchState = hasCitySearch,
        selectedIdState = selectedId,
        nearby = mosques.value,
        center = mapCenter.value,
        zoom = mapZoom.floatValue,
    )
    dismissSuggestions(focusManager, suggestions, debounceJob, suppressAutocomplete)
}

/**
 * Approximate radius of the visible area: the distance from the box centre to its north-east
 * corner, clamped to 500..40,000 m. Example: a corner 62 km from the centre gives 40,000, and one
 * 300 m away gives 500.
 */
private fun LatLngBounds.boundsRadiusM(): Int {
    val center =
        LatLng(
            (northeast.latitude + southwest.latitude) / 2,
            (northeast.longitude + southwest.longitude) / 2,
        )
    return haversineM(center, northeast).toInt().coerceIn(500, 40000)
}

/**
 * Runs a text search, optionally with a place id. Blank input returns before any state changes.
 * The busy flag is set before the request and cleared in finally, so it drops on success, error
 * and cancellation alike.
 */
internal suspend fun runSearch(
    api: ApiClient,
    userLatLng: LatLng?,
    searchBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    offlineNote: MutableState<String?>,
    resultsRevealTotal: MutableState<Int?>,
    focusManager: FocusManager,
    suggestions: MutableState<List<PlaceSuggestion>>,
    debounceJob: MutableState<Job?>,
    suppressAutocomplete: MutableState<Boolean>,
    mapCenter: MutableState<LatLng>,
    isSignedIn: MutableState<Boolean>,
    accessTier: MutableState<String>,
    mosques: MutableState<List<MosqueSummary>>,
    mapZoom: MutableFloatState,
    labelReferenceZoom: MutableFloatState,
    cameraEpoch: MutableIntState,
    followUser: MutableState<Boolean>,
    resultsRevealLoaded: MutableIntState,
    listVisibleCount: MutableIntState,
    hasCitySearch: MutableState<Boolean>,
    placeName: MutableState<String?>,
    cache: MosqueCache,
    selectedId: MutableState<String?>,
    query: String,
    placeId: String? = null,
) {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) {
        return
    }

    searchBusy.searching = true
    setError(error, null)
    setOfflineNote(offlineNote, null)
    setResultCount(resultsRevealTotal, null)
    // Suggestions close before the request, so the list does not stay open during the network
    // wait.
    dismissSuggestions(focusManager, suggestions, debounceJob, suppressAutocomplete)

    try {
        // Sends the trimmed query with the camera centre and, when known, the user's position; the
        // user coordinates are sent as null otherwise.
        val response = api.service.search(
            trimmed,
            cameraCenterOf(mapCenter).latitude,
            cameraCenterOf(mapCenter).longitude,
            userLatLng?.latitude,
            userLatLng?.longitude,
            placeId,
        )
        // A server error message is shown, but processing continues with whatever mosques came
        // back; if none survive the cap, applySearchResults replaces the message with its own.
        if (!response.error.isNullOrBlank()) {
            setError(error, response.error)
        }
        // Without a search centre from the server the current camera centre is used for framing
        // and ordering.
        val placeCenter = response.searchCenter?.let { LatLng(it.lat, it.lng) } ?: cameraCenterOf(mapCenter)
        // The trimmed query doubles as the place name, so "Near …" shows the text that was typed,
        // and response.count feeds the reveal total.
        applySearchResults(userLatLng, offlineNote, isSignedIn, accessTier, mosques, error, mapCenter, mapZoom, labelReferenceZoom, cameraEpoch, followUser, resultsRevealTotal, resultsRevealLoaded, listVisibleCount, hasCitySearch, placeName, cache, selectedId, focusManager, suggestions, debounceJob, suppressAutocomplete, placeCenter, response.mosques, trimmed, response.count)
        setOfflineNote(offlineNote, null)
    } catch (e: Exception) {
        // Any exception, including one from a failed request, becomes the error note with a
        // generic message when it has none; the list and camera keep whatever state they reached.
        setError(error, e.message ?: "Search failed")
    } finally {
        searchBusy.searching = false
    }
}

/**
 * Puts the screen into the no-permission state: denial flags, no follow, no spinner, the cached
 * device location removed, the bundled prominent mosques shown in one step, and a world view.
 */
private fun applyLocationDenied(
    context: Context,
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
) {
    setLocationDenied(locationDenied, true)
    setLocationGranted(locationGranted, false)
    setGpsUnavailable(gpsUnavailable, false)
    setFollowUser(followUser, false)
    setFetchingLocation(fetchingLocation, false)
    LocationHelper.clearCached(context)
    setMosques(mosques, ProminentMosques.list)
    // The visible count equals the prominent list size, so every prominent mosque is shown and no
    // Show more button appears.
    setVisibleCount(listVisibleCount, ProminentMosques.list.size)
    // WORLD_ZOOM shows a world-level view around the world center.
    bumpCamera(mapCenter, mapZoom, labelReferenceZoom, cameraEpoch, LocationHelper.WORLD_CENTER, LocationHelper.WORLD_ZOOM)
}

/**
 * Same fallback as a denial for the case where permission exists but no position came back; the
 * cached device location is kept here.
 */
private fun applyGpsUnavailable(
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
) {
    setLocationDenied(locationDenied, false)
    // Unlike denial, location stays granted and the GPS is marked unavailable.
    setLocationGranted(locationGranted, true)
    setGpsUnavailable(gpsUnavailable, true)
    setFollowUser(followUser, false)
    setFetchingLocation(fetchingLocation, false)
    setMosques(mosques, ProminentMosques.list)
    setVisibleCount(listVisibleCount, ProminentMosques.list.size)
    bumpCamera(mapCenter, mapZoom, labelReferenceZoom, cameraEpoch, LocationHelper.WORLD_CENTER, LocationHelper.WORLD_ZOOM)
}

// Loads the home screen's nearby mosques: shows the cached list for the region first,
// refreshes account access and favourites, then calls the nearby endpoint. When a
// request fails it falls back to the last saved list or the bundled famous mosques.
internal suspend fun loadNearby(
    cache: MosqueCache,
    api: ApiClient,
    userLatLng: LatLng?,
    mapCenter: MutableState<LatLng>,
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
    refresh: Boolean = false,
    prayerValue: String? = null,
    center: LatLng = mapCenter.value,
    firstPage: Boolean = true,
    fitCamera: Boolean = true,
    radiusM: Int? = null,
) {
    // While location is denied, only an active city search may load; a denied user with no search
    // returns before any state is touched.
    if (isLocationDenied(locationDenied) && !isCitySearchActive(hasCitySearch)) {
        return
    }
    setError(error, null)
    setOfflineNote(offlineNote, null)
    // An explicit prayerValue wins; otherwise the selected chip's apiValue is used, which is null
    // for the Current chip because "current" matches no chip id.
    val apiValue = prayerValue
        ?: PRAYER_CHIPS.firstOrNull { chip -> chip.id == salahFilterOf(salahFilter) }?.apiValue
    // Looked up by the load centre and the prayer key. A hit with mosques is shown at once and
    // hides the spinner, so the network call below replaces a list that is already visible.
    val cached = cache.loadForRegion(
        center,
        prayerCacheKey(apiValue)
    )
    if (cached != null) {
        val orderedCached = cached.mosques.withDistancesFromUser(userLatLng, center)
        if (orderedCached.isNotEmpty()) {
            setMosques(mosques, orderedCached)
            setMosqueLoading(loading, false)
        }
    }
    // The spinner shows only for a first page with nothing on screen, so reloads over an existing
    // list run without it.
    if (firstPage && mosquesOf(mosques).isEmpty()) {
        setMosqueLoading(loading, true)
    }
    try {
        // A failed me() call is swallowed and treated as signed out with no access; it does not
        // trigger the offline fallback below.
        val me = runCatching { api.service.me() }.getOrNull()
        setSignedIn(isSignedIn, me?.authenticated == true)
        setCanFavorite(
            canFavorite,
            me?.access?.canFavorite == true
        )
        setCanUpdateTimes(
            canUpdateTimes,
            me?.access?.canUpdateTimes == true
        )
        // Tier fallback: the server's tier, else "member" when authenticated, else "guest".
        // Example: an authenticated response with no access block gives "member".
        setAccessTier(
            accessTier,
            me?.access?.tier ?: if (me != null && me.authenticated) "member" else "guest"
        )
        // Without favourite access the set is emptied; if the favourites request fails the
        // previous set is kept.
        val favorites = if (!canFavoriteOf(canFavorite)) {
            emptySet()
        } else {
            runCatching {
                api.service.favorites().favorites.map { favorite -> favorite.mosqueId }.toSet()
            }.getOrDefault(favoriteIdsOf(favoriteIds))
        }
        setFavoriteIds(favoriteIds, favorites)
        // An explicit radius wins; otherwise signed-in users ask for 5000 m and guests send null,
        // leaving the radius to the server.
        val radius = radiusM ?: if (isUserSignedIn(isSignedIn)) 5000 else null
        // refresh is sent as true or left null, never as false, and apiValue is null for the
        // Current chip.
        val response = api.service.nearby(
            center.latitude,
            center.longitude,
            radius,
            10000,
            if (refresh) true else null,
            apiValue
        )
        // placesExhausted shows a fixed note and suppresses the server error. A refresh without it
        // clears the note, while a plain load leaves any earlier note in place.
        if (response.placesExhausted == true) {
            setFetchStatusNote(
                fetchStatusNote,
                "Already fetched all results from Google Maps."
            )
        } else if (refresh) {
            setFetchStatusNote(fetchStatusNote, null)
        }
        if (response.error != null && response.placesExhausted != true) {
            setError(error, response.error)
        }
        // The guest cap runs after distance sorting, with the same not-signed-in-and-"guest" rule
        // as searches, around the load centre.
        val guestTrialScan = !isUserSignedIn(isSignedIn) && accessTierOf(accessTier) == "guest"
        val orderedResponse = applyGuestCap(
            response.mosques.withDistancesFromUser(userLatLng, center),
            center,
            guestTrialScan
        )
        // Refreshes and city-search loads both take this path, but only a refresh enables
        // chunking; a city-search load that is not a refresh is published in one step and clears
        // the reveal total.
        if (refresh || isCitySearchActive(hasCitySearch)) {
            val totalCount = response.count ?: orderedResponse.size
            setMosquesProgressively(
                mosques,
                resultsRevealTotal,
                resultsRevealLoaded,
                orderedResponse,
                totalCount,
                refresh
            )
        } else {
            // A plain load replaces the list at once, even with an empty response, which also
            // removes any cached list shown above.
            setMosques(mosques, orderedResponse)
        }
        // The camera fit and the cache save happen only for a non-empty response, so an empty
        // answer does not overwrite the saved list.
        if (orderedResponse.isNotEmpty()) {
            if (fitCamera) {
                applyLevelOneDynamic(
                    mapCenter,
                    mapZoom,
                    labelReferenceZoom,
                    cameraEpoch,
                    followUser,
                    hasCitySearch,
                    center,
                    orderedResponse
                )
            }
            // Saved at the camera state after any fit, under this load's prayer key.
            persistCache(
                cache,
                labelReferenceZoom,
                hasCitySearch,
                selectedId,
                mosquesOf(mosques),
                cameraCenterOf(mapCenter),
                mapZoomOf(mapZoom),
                prayerCacheKey(apiValue)
            )
        }
        // Each successful load resets the list to one page, even when the response was empty.
        setVisibleCount(listVisibleCount, VIEWPORT_LIST_PAGE)
        // The tier is taken from the nearby response only while still blank, which after the me()
        // step can only happen if the server sent a blank tier.
        if (accessTierOf(accessTier).isBlank()) {
            setAccessTier(accessTier, response.access?.tier ?: accessTierOf(accessTier))
        }
        setOfflineNote(offlineNote, null)
    } catch (e: Exception) {
        // Fallback order on failure: the last saved list with an offline note; else an error for a
        // permitted user with a known position; else the prominent mosques with an offline note
        // and no error.
        val saved = cache.loadNearby()
        if (saved.isNotEmpty()) {
            setMosques(mosques, saved.withDistancesFromUser(userLatLng, center))
            setOfflineNote(offlineNote, "Showing last saved mosque list (offline).")
        } else if (!isLocationDenied(locationDenied) && userLatLng != null) {
            setError(error, e.message ?: "Failed to load mosques")
        } else {
            setMosques(mosques, ProminentMosques.list)
            setOfflineNote(offlineNote, "Showing famous mosques (offline).")
            setError(error, null)
        }
    } finally {
        // The spinner clears on every exit from the try, including the failure paths.
        setMosqueLoading(loading, false)
    }
}

// Once location permission is granted, fetches a fresh fix, centres the map on it
// and loads the nearby mosques.
suspend fun resolveUserLocationAfterGrant(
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
    // No permission of either kind takes the denied path and returns without reading a position.
    val hasAny = LocationHelper.hasAnyLocation(context)
    if (!hasAny) {
        applyLocationDenied(
            context, locationDenied, locationGranted, gpsUnavailable, followUser, fetchingLocation, mosques, listVisibleCount,
            mapCenter, mapZoom, labelReferenceZoom, cameraEpoch,
        )
        return
    }
    // Coarse-only access still goes on to fetch a fix. `showPreciseLocationDialog` is passed true
    // alongside it.
    if (!LocationHelper.hasFineLocation(context)) {
        setShowRationale(showPreciseLocationDialog, true)
    }

    var fresh: LatLng? = null
    // `fetchingLocation` brackets only the suspending `fetchFreshLocation` call. It is passed false
    // straight after, whether or not a fix came back.
    setFetchingLocation(fetchingLocation, true)
    setLocationDenied(locationDenied, false)
    fresh = LocationHelper.fetchFreshLocation(context)
    setFetchingLocation(fetchingLocation, false)

    // With no fix the flow ends after the GPS-unavailable state and `showEnableLocationDialog` are
    // applied. The map is not centred, nearby mosques are not loaded, and home is not marked
    // bootstrapped on this path.
    if (fresh == null) {
        applyGpsUnavailable(
            locationDenied, locationGranted, gpsUnavailable, followUser, fetchingLocation, mosques, listVisibleCount,
            mapCenter, mapZoom, labelReferenceZoom, cameraEpoch,
        )
        setShowSettingsPrompt(showEnableLocationDialog, true)
        return
    }
    // The null case returned just above, so `fresh` is always non-null here.
    val location: LatLng = fresh

    // The flags are set again here because applyGpsUnavailable was skipped; a located user has no
    // banner.
    setLocationDenied(locationDenied, false)
    setGpsUnavailable(gpsUnavailable, false)
    setLocationGranted(locationGranted, true)
    // The position goes to the caller first, so the parent's userLatLng can update. loadNearby
    // below is given the position directly, since this function's userLatLng parameter still holds
    // the earlier value.
    onUserLocation(location)
    setMapCenter(mapCenter, location)
    bumpCamera(mapCenter, mapZoom, labelReferenceZoom, cameraEpoch, location, LOCATION_MAP_ZOOM)
    // Turning follow on re-keys the DisposableEffect in HomeScreen and starts the location watch.
    setFollowUser(followUser, true)
    // The fresh fix is both the user's position and the target, and `firstPage` is true so an
    // empty result is still reported.
    loadNearby(
        cache,
        api,
        location,
        mapCenter,
        mosques,
        locationDenied,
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
        mapZoom,
        labelReferenceZoom,
        cameraEpoch,
        followUser,
        selectedId,
        listVisibleCount,
        center = location,
        fitCamera = true,
        firstPage = true,
    )
    // Set only on this path and after a full refusal; the no-position path returns before it, so
    // the next entry asks for location again.
    UiSessionCache.homeBootstrapped = true
}

// Handles the result of the location permission request.
private fun onLocationPermissionResult(
    scope: CoroutineScope,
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
    granted: Map<String, Boolean>,
) {
    // Either permission is enough to go on. With coarse only, resolveUserLocationAfterGrant raises
    // the precise-location dialog and still reads a position.
    val fine = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true
    val coarse = granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (!fine && !coarse) {
        applyLocationDenied(
            context, locationDenied, locationGranted, gpsUnavailable, followUser, fetchingLocation, mosques, listVisibleCount,
            mapCenter, mapZoom, labelReferenceZoom, cameraEpoch,
        )
        // A full refusal still marks home bootstrapped, so later entries restore from the cache
        // instead of asking again.
        UiSessionCache.homeBootstrapped = true
        return
    }
    // The fix is resolved in a coroutine because `resolveUserLocationAfterGrant`
    // suspends, while this result handler does not.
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
}

/**
 * Chooses how to get a location on first entry. Fine permission goes straight to reading a
 * position; coarse only opens the precise-location dialog and stops without reading one; no
 * permission opens the enable-location dialog and launches the system request for both
 * permissions, whose answer arrives in onLocationPermissionResult.
 */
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
        return
    }
    // Only approximate location is granted: ask the user for precise location.
    if (LocationHelper.hasCoarseLocation(context)) {
        showPreciseLocationDialog.value = true
        return
    }
    showEnableLocationDialog.value = true
    launcher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ),
    )
}

/**
 * Body of the followUser DisposableEffect. When not following it registers nothing and returns an
 * empty dispose action. Otherwise each watch update reports the position, moves the camera, and
 * launches a load around it; disposal calls the stop function watchLocation returned.
 */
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
    locationDenied: MutableState<Boolean>,
    favoriteIds: MutableState<Set<String>>,
    fetchStatusNote: MutableState<String?>,
    resultsRevealTotal: MutableState<Int?>,
    selectedId: MutableState<String?>,
): DisposableEffectResult {
    if (!followUser.value) return onDispose { }
    val stop = LocationHelper.watchLocation(context) { loc ->
        onUserLocation(loc)
        if (mosques.value.isNotEmpty()) {
            // With a list on screen the camera is fitted to it; since applyLevelOneDynamic sets
            // followUser false, that update re-keys the effect, which disposes it and stops this
            // watch.
            applyLevelOneDynamic(
                mapCenter,
                mapZoom,
                labelReferenceZoom,
                cameraEpoch,
                followUser,
                hasCitySearch,
                loc,
                mosques.value,
            )
        } else {
            // With no list yet the camera centres on the position at LOCATION_MAP_ZOOM and follow
            // mode stays on.
            bumpCamera(mapCenter, mapZoom, labelReferenceZoom, cameraEpoch, loc, LOCATION_MAP_ZOOM)
        }
        scope.launch {
            // The position is passed both as the load target and as the user's position.
            loadNearbyAtLocation(
                loc,
                mosques,
                cache,
                api,
                loc,
                mapCenter,
                locationDenied,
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
                mapZoom,
                labelReferenceZoom,
                cameraEpoch,
                followUser,
                selectedId,
                listVisibleCount,
            )
        }
    }
    return onDispose { stop() }
}

/**
 * Without sign-in or favourite access the tap opens the account screen instead. Otherwise the set
 * changes only after the server call returns, so a failed add or remove leaves the heart as it was
 * and shows the exception's message.
 */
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
        if (!isSignedIn.value || !canFavorite.value) {
            onOpenAccount()
            return@launch
        }
        try {
            if (mosqueId in favoriteIds.value) {
                api.service.removeFavorite(mosqueId)
                favoriteIds.value = favoriteIds.value - mosqueId
            } else {
                api.service.addFavorite(FavoriteRequest(mosqueId))
                favoriteIds.value = favoriteIds.value + mosqueId
            }
        } catch (e: Exception) {
            error.value = e.message
        }
    }
}

/**
 * Backs the Fetch again button by launching refreshNearby on the screen scope; the button stays
 * disabled while fetchAgainLoading is set.
 */
private fun launchRefresh(
    scope: CoroutineScope,
    fetchAgainLoading: MutableState<Boolean>,
    cache: MosqueCache,
    api: ApiClient,
    userLatLng: LatLng?,
    mapCenter: MutableState<LatLng>,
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
    scope.launch {
        refreshNearby(
            fetchAgainLoading,
            offlineNote,
            mapCenter,
            cache,
            api,
            userLatLng,
            mosques,
            locationDenied,
            hasCitySearch,
            error,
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
            mapZoom,
            labelReferenceZoom,
            cameraEpoch,
            followUser,
            selectedId,
            listVisibleCount,
        )
    }
}

// Permission result: with a known location load around it, otherwise ask for a location again.
private fun handleLocationPermission(
    userLatLng: LatLng?,
    scope: CoroutineScope,
    locationGranted: MutableState<Boolean>,
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onUserLocation: (LatLng) -> Unit,
    showEnableLocationDialog: MutableState<Boolean>,
    gpsUnavailable: MutableState<Boolean>,
    fetchingLocation: MutableState<Boolean>,
    showPreciseLocationDialog: MutableState<Boolean>,
    suggestions: MutableState<List<PlaceSuggestion>>,
    focusManager: FocusManager,
    searchQuery: MutableState<String>,
    debounceJob: MutableState<Job?>,
    suppressAutocomplete: MutableState<Boolean>,
    cache: MosqueCache,
    api: ApiClient,
    mapCenter: MutableState<LatLng>,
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
    granted: Boolean,
) {
    if (granted) {
        if (isLocationGranted(locationGranted) && userLatLng != null) {
            scope.launch {
                locateAndLoadNearby(
                    context,
                    onUserLocation,
                    focusManager,
                    suggestions,
                    debounceJob,
                    suppressAutocomplete,
                    searchQuery,
                    selectedId,
                    fetchingLocation,
                    showEnableLocationDialog,
                    hasCitySearch,
                    mapCenter,
                    mapZoom,
                    labelReferenceZoom,
                    cameraEpoch,
                    followUser,
                    mosques,
                    cache,
                    api,
                    userLatLng,
                    locationDenied,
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
                    listVisibleCount,
                )
            }
        } else {
            promptForLocation(
                context,
                scope,
                launcher,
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
    } else {
        setShowSettingsPrompt(showEnableLocationDialog, false)
    }
}

/**
 * Handles each camera-idle report from the map: records zoom, centre and bounds, drops a selection
 * that no longer fits the view, and may start a load for the new region.
 */
private fun onCameraIdle(
    userLatLng: LatLng?,
    scope: CoroutineScope,
    mapCenter: MutableState<LatLng>,
    mapZoom: MutableFloatState,
    cameraBounds: MutableState<LatLngBounds?>,
    labelReferenceZoom: MutableFloatState,
    selectedId: MutableState<String?>,
    mosques: MutableState<List<MosqueSummary>>,
    loading: MutableState<Boolean>,
    locationGranted: MutableState<Boolean>,
    fetchAgainLoading: MutableState<Boolean>,
    cache: MosqueCache,
    api: ApiClient,
    locationDenied: MutableState<Boolean>,
    hasCitySearch: MutableState<Boolean>,
    error: MutableState<String?>,
    offlineNote: MutableState<String?>,
    salahFilter: MutableState<String>,
    isSignedIn: MutableState<Boolean>,
    canFavorite: MutableState<Boolean>,
    canUpdateTimes: MutableState<Boolean>,
    accessTier: MutableState<String>,
    favoriteIds: MutableState<Set<String>>,
    fetchStatusNote: MutableState<String?>,
    resultsRevealTotal: MutableState<Int?>,
    resultsRevealLoaded: MutableIntState,
    cameraEpoch: MutableIntState,
    followUser: MutableState<Boolean>,
    listVisibleCount: MutableIntState,
    c: LatLng,
    zoom: Float,
    span: LatLngBounds?,
) {
    // Only a move of more than 250 m counts as a new region.
    val regionMoved = haversineM(cameraCenterOf(mapCenter), c) > 250.0
    // The centre is overwritten only after regionMoved has read the old value; writing it first
    // would make every move measure 0 m and no camera load would start.
    setCameraZoom(mapZoom, zoom)
    setCameraCenter(mapCenter, c)
    setCameraBounds(cameraBounds, span)
    // Zooming out below the label reference zoom always clears the selection; for example
    // reference 14 and an idle zoom of 13.5 deselect.
    val zoomedOutForLabels = zoom < minZoomOf(labelReferenceZoom)
    if (zoomedOutForLabels) {
        setSelectedMosqueId(selectedId, null)
    } else {
        // A selected id that is not in the list is left as it is.
        selectedMosqueIdOf(selectedId)?.let { sid ->
            val m = mosquesOf(mosques).find { it.id == sid } ?: return@let
            val labelPos = LatLng(m.latitude, m.longitude)
            val labelRadiusM = levelOneLabelRadiusM(labelPos, mosquesOf(mosques))
            // Otherwise the selection stays while the camera centre is within 115% of that
            // mosque's label radius; for example a 400 m radius deselects beyond 460 m.
            if (haversineM(c, labelPos) > labelRadiusM * 1.15) {
                setSelectedMosqueId(selectedId, null)
            }
        }
    }
    // A camera load needs no load in flight, a move over 250 m, granted location with a known user
    // position, and no Fetch again running; panning while denied or before a position only updates
    // the camera.
    if (
        !isMosqueLoading(loading) &&
        regionMoved &&
        isLocationGranted(locationGranted) &&
        userLatLng != null &&
        isFetchingMosques(fetchAgainLoading).not()
    ) {
        // The visible bounds, when the map reported them, become a radius hint of 500..40,000 m
        // for the load.
        val radiusHintM = cameraBoundsOf(cameraBounds)?.let { it.boundsRadiusM() }
        scope.launch {
            loadNearbyFromCamera(
                c,
                radiusHintM,
                cache,
                api,
                userLatLng,
                mapCenter,
                mosques,
                locationDenied,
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
                mapZoom,
                labelReferenceZoom,
                cameraEpoch,
                followUser,
                selectedId,
                listVisibleCount,
            )
        }
    }
}

/**
 * Closes the precise-location dialog before sending the user to the location settings
 * LocationHelper picks.
 */
private fun openLocationSettingsFromRationale(
    context: Context,
    showRationale: MutableState<Boolean>,
) {
    setShowRationale(showRationale, false)
    LocationHelper.openBestLocationSettings(context)
}

/**
 * Closes the enable-location dialog before sending the user to the location settings
 * LocationHelper picks.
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
    api: ApiClient,
    userLatLng: LatLng?,
    searchBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    offlineNote: MutableState<String?>,
    resultsRevealTotal: MutableState<Int?>,
    focusManager: FocusManager,
    suggestions: MutableState<List<PlaceSuggestion>>,
    debounceJob: MutableState<Job?>,
    suppressAutocomplete: MutableState<Boolean>,
    mapCenter: MutableState<LatLng>,
    isSignedIn: MutableState<Boolean>,
    accessTier: MutableState<String>,
    mosques: MutableState<List<MosqueSummary>>,
    mapZoom: MutableFloatState,
    labelReferenceZoom: MutableFloatState,
    cameraEpoch: MutableIntState,
    followUser: MutableState<Boolean>,
    resultsRevealLoaded: MutableIntState,
    listVisibleCount: MutableIntState,
    hasCitySearch: MutableState<Boolean>,
    placeName: MutableState<String?>,
    cache: MosqueCache,
    selectedId: MutableState<String?>,
) {
    // The keyword prefers the full description, then the main text, then what was typed.
    val keyword = suggestion.description
        ?: suggestion.mainText
        ?: searchQueryOf(searchQuery)
    // The field is set before the coroutine starts, so the chosen keyword shows at once even while
    // selectSuggestion is still suspended.
    setSearchQuery(searchQuery, keyword)
    scope.launch {
        selectSuggestion(
            keyword,
            suggestion,
            api,
            userLatLng,
            searchBusy,
            error,
            offlineNote,
            resultsRevealTotal,
            focusManager,
            suggestions,
            debounceJob,
            suppressAutocomplete,
            mapCenter,
            isSignedIn,
            accessTier,
            mosques,
            mapZoom,
            labelReferenceZoom,
            cameraEpoch,
            followUser,
            resultsRevealLoaded,
            listVisibleCount,
            hasCitySearch,
            placeName,
            cache,
            selectedId,
        )
    }
}

private fun refreshFromNetwork(
    scope: CoroutineScope,
    fetchAgainLoading: MutableState<Boolean>,
    cache: MosqueCache,
    api: ApiClient,
    userLatLng: LatLng?,
    mapCenter: MutableState<LatLng>,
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
    scope.launch {
        homeScreenFetchAgain(
            fetchAgainLoading,
            isSignedIn,
            mapCenter,
            cache,
            api,
            userLatLng,
            mosques,
            locationDenied,
            hasCitySearch,
            error,
            offlineNote,
            salahFilter,
            loading,
            canFavorite,
            canUpdateTimes,
            accessTier,
            favoriteIds,
            fetchStatusNote,
            resultsRevealTotal,
            resultsRevealLoaded,
            mapZoom,
            labelReferenceZoom,
            cameraEpoch,
            followUser,
            selectedId,
            listVisibleCount,
        )
    }
}

// Shows cached mosques for the chip's prayer right away, then refreshes them.
private fun onSalahChipSelected(
    chip: SalahChip,
    cache: MosqueCache,
    scope: CoroutineScope,
    salahFilter: MutableState<String>,
    mapCenter: MutableState<LatLng>,
    userLatLng: LatLng?,
    mosques: MutableState<List<MosqueSummary>>,
    api: ApiClient,
    locationDenied: MutableState<Boolean>,
    hasCitySearch: MutableState<Boolean>,
    error: MutableState<String?>,
    offlineNote: MutableState<String?>,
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
    // The chip is marked selected before the cache read and the launch, so anything reading
    // salahFilter afterwards sees the new chip.
    setSelectedChipId(salahFilter, chip.id)
    // For the Fajr chip this is "fajr"; a chip whose apiValue were null would share the "current"
    // slot.
    val regionCacheKey = prayerCacheKey(chip.apiValue)
    // A cache miss leaves the previous mosque list on screen until chipNearbyLoad replaces it.
    // The list is never cleared here.
    cache.loadForRegion(cameraCenterOf(mapCenter), regionCacheKey)?.let { bundle ->
        setMosques(mosques, bundle.mosques.withDistancesFromUser(userLatLng, cameraCenterOf(mapCenter)))
    }
    scope.launch {
        chipNearbyLoad(
            chip,
            cache,
            api,
            userLatLng,
            mapCenter,
            mosques,
            locationDenied,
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
            mapZoom,
            labelReferenceZoom,
            cameraEpoch,
            followUser,
            selectedId,
            listVisibleCount,
        )
    }
}

/**
 * Same pattern as a prayer chip, using the "current" slot, which is the one prayerCacheKey(null)
 * and searches use.
 */
private fun onCurrentRegionSelected(
    cache: MosqueCache,
    scope: CoroutineScope,
    salahFilter: MutableState<String>,
    mapCenter: MutableState<LatLng>,
    userLatLng: LatLng?,
    mosques: MutableState<List<MosqueSummary>>,
    api: ApiClient,
    locationDenied: MutableState<Boolean>,
    hasCitySearch: MutableState<Boolean>,
    error: MutableState<String?>,
    offlineNote: MutableState<String?>,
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
    setSelectedChipId(salahFilter, "current")
    cache.loadForRegion(cameraCenterOf(mapCenter), "current")?.let { bundle ->
        setMosques(mosques, bundle.mosques.withDistancesFromUser(userLatLng, cameraCenterOf(mapCenter)))
    }
    scope.launch {
        nearbyLoad(
            cache,
            api,
            userLatLng,
            mapCenter,
            mosques,
            locationDenied,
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
            mapZoom,
            labelReferenceZoom,
            cameraEpoch,
            followUser,
            selectedId,
            listVisibleCount,
        )
    }
}

/**
 * The details screen is opened by id only; the summary itself is not passed on.
 */
private fun notifyMosqueSelected(onMosqueSelected: (String) -> Unit, mosque: MosqueSummary) {
    onMosqueSelected(mosque.id)
}

/**
 * Backs onTimesChanged after a mosque's times were confirmed or edited: marks it fresh and saves,
 * then reloads around the current camera centre.
 */
private fun onMosqueTapped(
    mosque: MosqueSummary,
    scope: CoroutineScope,
    mapCenter: MutableState<LatLng>,
    mapZoom: MutableFloatState,
    labelReferenceZoom: MutableFloatState,
    cache: MosqueCache,
    hasCitySearch: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    api: ApiClient,
    userLatLng: LatLng?,
    mosques: MutableState<List<MosqueSummary>>,
    locationDenied: MutableState<Boolean>,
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
    cameraEpoch: MutableIntState,
    followUser: MutableState<Boolean>,
    listVisibleCount: MutableIntState,
) {
    // This runs synchronously before the launch, so the tapped mosque's fresh state is in place
    // before loadNearbyAtCenter starts.
    markMosqueTimesFresh(
        mosques,
        mapCenter,
        mapZoom,
        labelReferenceZoom,
        cache,
        hasCitySearch,
        selectedId,
        mosque.id,
    )
    scope.launch {
        loadNearbyAtCenter(
            cameraCenterOf(mapCenter),
            mosques,
            cache,
            api,
            userLatLng,
            mapCenter,
            locationDenied,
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
            mapZoom,
            labelReferenceZoom,
            cameraEpoch,
            followUser,
            selectedId,
            listVisibleCount,
        )
    }
}

/**
 * Adds one page and caps at the list size; for example with 45 mosques, 20 becomes 40 and then 45,
 * and the button disappears once the count equals the size.
 */
private fun showMoreMosques(mosques: List<MosqueSummary>, visibleCount: MutableIntState) {
    setVisibleCount(visibleCount, minOf(visibleCountOf(visibleCount) + VIEWPORT_LIST_PAGE, mosques.size))
}

/**
 * Each setter and getter from here on only forwards to value, intValue or floatValue, so calling
 * one is the same as a direct assignment or read of that holder.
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

private fun setMapCenter(state: MutableState<LatLng>, value: LatLng) { state.value = value }
private fun setZoomLevel(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setMinimumZoom(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setHasCitySearch(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSelectedId(state: MutableState<String?>, value: String?) { state.value = value }
private fun setFollowUser(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setSelectedPlaceName(state: MutableState<String?>, value: String?) { state.value = value }
private fun setResultCount(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setLocationDenied(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setLocationGranted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setGpsUnavailable(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setFetchingLocation(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isLocationGranted(state: MutableState<Boolean>): Boolean = state.value
/**
 * Returns the recorded camera centre, which bumpCamera and onCameraIdle keep current.
 */
private fun cameraCenterOf(state: MutableState<LatLng>): LatLng = state.value
private fun minZoomOf(state: MutableFloatState): Float = state.floatValue
private fun selectedMosqueIdOf(state: MutableState<String?>): String? = state.value
private fun mosquesOf(state: MutableState<List<MosqueSummary>>): List<MosqueSummary> = state.value
private fun isMosqueLoading(state: MutableState<Boolean>): Boolean = state.value
private fun isFetchingMosques(state: MutableState<Boolean>): Boolean = state.value
private fun cameraBoundsOf(state: MutableState<LatLngBounds?>): LatLngBounds? = state.value
private fun setShowRationale(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setShowSettingsPrompt(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun searchQueryOf(state: MutableState<String>): String = state.value
private fun visibleCountOf(state: MutableIntState): Int = state.intValue

/** Getters and setters of HomeScreen's states that loadNearby and the location flow use. */
private fun isLocationDenied(state: MutableState<Boolean>): Boolean = state.value
private fun isCitySearchActive(state: MutableState<Boolean>): Boolean = state.value
private fun setMosqueLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setOfflineNote(state: MutableState<String?>, value: String?) { state.value = value }
private fun accessTierOf(state: MutableState<String>): String = state.value
private fun setAccessTier(state: MutableState<String>, value: String) { state.value = value }
/**
 * Signed-in state decides the 5000 m radius in loadNearby and, together with the tier, whether the
 * guest cap applies.
 */
private fun isUserSignedIn(state: MutableState<Boolean>): Boolean = state.value
private fun setSignedIn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun mapZoomOf(state: MutableFloatState): Float = state.floatValue
private fun salahFilterOf(state: MutableState<String>): String = state.value
private fun canFavoriteOf(state: MutableState<Boolean>): Boolean = state.value
private fun setCanFavorite(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setCanUpdateTimes(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Read back as the fallback when the favourites request fails, so the previous hearts stay.
 */
private fun favoriteIdsOf(state: MutableState<Set<String>>): Set<String> = state.value
private fun setFavoriteIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setFetchStatusNote(state: MutableState<String?>, value: String?) { state.value = value }
