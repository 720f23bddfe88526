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
import dev.cyvinex.salahtime.data.ProminentMosques
import dev.cyvinex.salahtime.maps.computeDynamicLevelOne
import dev.cyvinex.salahtime.maps.computeFixedRadiusView
import dev.cyvinex.salahtime.maps.nearestMosqueTo
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/*
 * Home screen helpers: state readers and writers, camera updates, mosque selection,
 * progressive list loading and cache persistence.
 */
private var MutableState<Boolean>.selectable: Boolean
    get() = value
    set(z) { value = z }
private var MutableState<Boolean>.panelOpen: Boolean
    get() = value
    set(z) { value = z }
private var MutableState<Boolean>.sheetShown: Boolean
    get() = value
    set(z) { value = z }
private var MutableState<Boolean>.mapReady: Boolean
    get() = value
    set(z) { value = z }
private var MutableState<Boolean>.following: Boolean
    get() = value
    set(z) { value = z }
private var MutableState<Boolean>.loading: Boolean
    get() = value
    set(z) { value = z }
private var MutableState<Boolean>.searching: Boolean
    get() = value
    set(z) { value = z }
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
private val MutableFloatState.zoomA: Float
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
private val MutableState<String>.selectedKey: String
    get() = value
private var MutableState<Boolean>.locked: Boolean
    get() = value
    private set(v) { value = v }
private var MutableState<Boolean>.hidden: Boolean
    get() = value
    private set(v) { value = v }
private var MutableState<Boolean>.guest: Boolean
    get() = value
    private set(v) { value = v }
private val MutableState<LatLngBounds?>.bounds: LatLngBounds?
    get() = value
private val MutableFloatState.zoomB: Float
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
private var MutableState<Boolean>.enabledFlag: Boolean
    get() = value
    private set(z) { value = z }
private val MutableState<Int?>.page: Int?
    get() = value
private val MutableIntState.indexA: Int
    get() = intValue
private val MutableState<String>.filter: String
    get() = value
private val MutableState<Job?>.job: Job?
    get() = value
private val MutableIntState.indexB: Int
    get() = intValue
private var MutableState<Boolean>.open: Boolean
    get() = value
    private set(z) { value = z }
private var MutableState<Boolean>.visible: Boolean
    get() = value
    private set(z) { value = z }
/**
 * Writes both zoom states to the same value and always advances the counter, so a repeated call
 * with the same target and zoom still yields a state that differs from the previous one.
 */
private fun bumpCamera(
    cameraState: MutableState<LatLng>,
    zoomAState: MutableFloatState,
    zoomBState: MutableFloatState,
    indexBState: MutableIntState,
    target: LatLng,
    zoom: Float,
) {
    cameraState.value = target
    zoomAState.floatValue = zoom
    zoomBState.floatValue = zoom
    indexBState.intValue = indexBState.indexB + 1
}

private fun applyLevelOneDynamic(
    cameraState: MutableState<LatLng>,
    zoomAState: MutableFloatState,
    zoomBState: MutableFloatState,
    indexBState: MutableIntState,
    guestState: MutableState<Boolean>,
    enabledFlagState: MutableState<Boolean>,
    user: LatLng,
    list: List<MosqueSummary>,
) {
    // An empty list leaves the camera, guest and enabledFlag states unchanged.
    if (list.isEmpty()) return
    val view = computeDynamicLevelOne(user, list)
    bumpCamera(cameraState, zoomAState, zoomBState, indexBState, view.center, view.zoom)
    guestState.guest = false
    enabledFlagState.enabledFlag = false
}

private fun applyLevelOneSearch(
    cameraState: MutableState<LatLng>,
    zoomAState: MutableFloatState,
    zoomBState: MutableFloatState,
    indexBState: MutableIntState,
    guestState: MutableState<Boolean>,
    user: LatLng,
    list: List<MosqueSummary>,
) {
    val nearest = nearestMosqueTo(user, list)
    // With no nearest mosque, the fixed-radius view is centred on the user instead.
    val center = nearest?.let { LatLng(it.latitude, it.longitude) } ?: user
    // Uses a fixed radius of 500.0 around the centre rather than fitting the list.
    val view = computeFixedRadiusView(center, 500.0)
    bumpCamera(cameraState, zoomAState, zoomBState, indexBState, view.center, view.zoom)
    guestState.guest = false
}

private fun exitSearchEditing(
    focus: FocusManager,
    suggestions: MutableState<List<PlaceSuggestion>>,
    debounceJob: MutableState<Job?>,
    ready: MutableState<Boolean>,
    query: MutableState<String>,
) {
    // Same steps as dismissSuggestions, except that this one also clears the query text.
    suggestions.value = emptyList()
    debounceJob.value?.cancel()
    ready.value = true
    query.value = ""
    focus.clearFocus(true)
}

private fun dismissSuggestions(
    focus: FocusManager,
    suggestions: MutableState<List<PlaceSuggestion>>,
    debounceJob: MutableState<Job?>,
    ready: MutableState<Boolean>,
) {
    suggestions.value = emptyList()
    debounceJob.value?.cancel()
    ready.value = true
    focus.clearFocus(true)
}

// Guests only get mosques within 5 km of the center.
private fun applyGuestCap(list: List<MosqueSummary>, center: LatLng, guest: Boolean) =
    if (!guest) list else list.filter {
        // Distances from haversineM are in metres, so 5000.0 is the 5 km cap; non-guests get the
        // list back unfiltered.
        haversineM(center, LatLng(it.latitude, it.longitude)) <= 5000.0
    }

private fun selectMosque(
    userLocation: LatLng?,
    selectableState: MutableState<Boolean>,
    followingState: MutableState<Boolean>,
    selectedKeyState: MutableState<String>,
    hiddenState: MutableState<Boolean>,
    lockedState: MutableState<Boolean>,
    mosquesState: MutableState<List<MosqueSummary>>,
    zoomAState: MutableFloatState,
    zoomBState: MutableFloatState,
    cameraState: MutableState<LatLng>,
    indexBState: MutableIntState,
    id: String,
    opensDetails: Boolean = false,
) {
    // Featured ids are ignored entirely: no state is touched.
    if (ProminentMosques.isFeaturedId(id)) return
    // Without selection enabled or a known user location, the call only turns following on and
    // keeps the current selection.
    if (!selectableState.selectable || userLocation == null) {
        followingState.following = true
        return
    }
    selectedKeyState.value = id
    // hidden and locked are written before the lookup below, so they keep this value even when the
    // id is not in the list.
    hiddenState.hidden = opensDetails
    lockedState.locked = opensDetails
    if (opensDetails) {
        val target = mosquesState.mosques.firstOrNull { it.id == id } ?: return
        val targetLatLng = LatLng(target.latitude, target.longitude)
        // When zoomA is below zoomB, the view is recomputed around the target; otherwise the
        // camera centres on the target at zoomA, which is then the larger of the two.
        if (zoomAState.zoomA < zoomBState.zoomB) {
            val view = computeDynamicLevelOne(targetLatLng, mosquesState.mosques)
            bumpCamera(cameraState, zoomAState, zoomBState, indexBState, view.center, view.zoom)
        } else {
            bumpCamera(
                cameraState, zoomAState, zoomBState, indexBState,
                targetLatLng, maxOf(zoomAState.zoomA, zoomBState.zoomB),
            )
        }
    }
}

// Long lists are revealed in chunks of six, 70 ms apart.
private suspend fun setMosquesProgressively(
    mosquesState: MutableState<List<MosqueSummary>>,
    pageState: MutableState<Int?>,
    indexAState: MutableIntState,
    list: List<MosqueSummary>,
    total: Int? = null,
    enabled: Boolean = false,
) {
    // Lists of six or fewer, or calls with reveal disabled, are published in one step and clear
    // the page state.
    if (!enabled || list.size <= 6) {
        mosquesState.value = list
        pageState.value = null
        indexAState.intValue = list.size
        return
    }
    // page holds the expected total (or the list size) for the whole reveal and returns to null
    // only after the last chunk.
    pageState.value = total ?: list.size
    indexAState.intValue = 0
    mosquesState.value = emptyList()
    // For 14 mosques this publishes 6, 12 and then 14 entries, with 70 ms after each, 210 ms in
    // total. Cancellation during a delay stops here with a partial list and page still set.
    for (chunk in list.chunked(6)) {
        mosquesState.value = mosquesState.mosques + chunk
        indexAState.intValue = mosquesState.mosques.size
        delay(70)
    }
    pageState.value = null
}

/**
 * A null method id maps to "current", the same key persistCache uses by default.
 */
private fun prayerCacheKey(methodId: String?): String = methodId ?: "current"

private fun persistCache(
    cache: MosqueCache,
    zoomBState: MutableFloatState,
    enabledFlagState: MutableState<Boolean>,
    selectedKeyState: MutableState<String>,
    nearby: List<MosqueSummary>,
    center: LatLng,
    zoom: Float,
    prayerKey: String = "current",
) {
    // Saves the current zoomB, enabledFlag and selected key together with the list, centre and
    // zoom passed in.
    cache.saveNearby(
        nearby,
        center,
        zoom,
        prayerKey,
        zoomBState.zoomB,
        enabledFlagState.enabledFlag,
        selectedKeyState.selectedKey,
    )
}
