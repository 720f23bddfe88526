package dev.cyvinex.salahtime.ui.home

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary
import dev.cyvinex.salahtime.data.ProminentMosques

// Loads the home screen's nearby mosques: shows the cached list for the region first,
// refreshes account access and favourites, then calls the nearby endpoint. When a
// request fails it falls back to the last saved list or the bundled famous mosques.
private suspend fun loadNearby(
    cache: MosqueCache,
    client: ApiClient,
    position: LatLng?,
    mapCenter: MutableState<LatLng>,
    mosques: MutableState<List<MosqueSummary>>,
    fallbackMode: MutableState<Boolean>,
    dynamicMode: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    infoMessage: MutableState<String?>,
    selectedPrayerId: MutableState<String>,
    isLoading: MutableState<Boolean>,
    loggedIn: MutableState<Boolean>,
    canFavorite: MutableState<Boolean>,
    canUpdateTimes: MutableState<Boolean>,
    tierLabel: MutableState<String>,
    favoriteIds: MutableState<Set<String>>,
    nearbyNotice: MutableState<String?>,
    progressTarget: MutableState<Int?>,
    revealedCount: MutableIntState,
    levelOneRadius: MutableFloatState,
    levelOneZoom: MutableFloatState,
    levelOneCount: MutableIntState,
    levelOneExpanded: MutableState<Boolean>,
    cacheLabel: MutableState<String>,
    pageSize: MutableIntState,
    refresh: Boolean,
    prayerValue: String?,
    userLatLng: LatLng,
    firstPage: Boolean,
    hasAccess: Boolean,
    initialCount: Int?,
) {
    // In fallback mode nothing is reloaded unless dynamic mode is on, so messages and the list
    // stay as they are.
    if (homeScreenLambda12(fallbackMode) && !homeScreenLambda113(dynamicMode)) {
        return
    }
    homeScreenLambda40(errorMessage, null)
    homeScreenLambda43(infoMessage, null)
    val apiValue = prayerValue
        ?: PRAYER_CHIPS.firstOrNull { chip -> chip.id == homeScreenLambda61(selectedPrayerId) }?.apiValue
    val cached = cache.loadForRegion(
        userLatLng,
        homeScreenPrayerCacheKey(apiValue)
    )
    if (cached != null) {
        val orderedCached = withDistancesFromUser(cached.mosques, position, userLatLng)
        if (orderedCached.isNotEmpty()) {
            homeScreenLambda31(mosques, orderedCached)
            homeScreenLambda34(isLoading, false)
        }
    }
    // The spinner shows only for a first page with nothing already on screen.
    if (firstPage && homeScreenLambda30(mosques).isEmpty()) {
        homeScreenLambda34(isLoading, true)
    }
    try {
        // A failed account call counts as a guest, so every access flag ends up false.
        val me = runCatching { client.service.me() }.getOrNull()
        homeScreenLambda49(loggedIn, me?.authenticated == true)
        homeScreenLambda71(
            canFavorite,
            me?.access?.canFavorite == true
        )
        homeScreenLambda74(
            canUpdateTimes,
            me?.access?.canUpdateTimes == true
        )
        homeScreenLambda46(
            tierLabel,
            me?.access?.tier ?: if (me != null && me.authenticated) "member" else "guest"
        )
        val favorites = if (!homeScreenLambda70(canFavorite)) {
            emptySet()
        } else {
            runCatching {
                client.service.favorites().favorites.map { favorite -> favorite.mosqueId }.toSet()
            }.getOrDefault(homeScreenLambda76(favoriteIds))
        }
        homeScreenLambda77(favoriteIds, favorites)
        // An explicit initial count wins; otherwise signed-in users ask for 5000 and guests send
        // null, leaving the limit to the server.
        val nearbyLimit = initialCount ?: if (homeScreenLambda48(loggedIn)) 5000 else null
        val response = client.service.nearby(
            userLatLng.latitude,
            userLatLng.longitude,
            nearbyLimit,
            10000,
            if (refresh) true else null,
            apiValue
        )
        if (response.placesExhausted == true) {
            homeScreenLambda123(
                nearbyNotice,
                "Already fetched all results from Google Maps."
            )
        } else if (refresh) {
            // A refresh that is not exhausted clears any stale notice.
            homeScreenLambda123(nearbyNotice, null)
        }
        // An exhausted-results response shows the notice instead of its error text.
        if (response.error != null && response.placesExhausted != true) {
            homeScreenLambda40(errorMessage, response.error)
        }
        // The guest cap applies only when signed out and the tier is exactly "guest".
        val guestTrialScan = !homeScreenLambda48(loggedIn) && homeScreenLambda45(tierLabel) == "guest"
        val orderedResponse = homeScreenApplyGuestCap(
            withDistancesFromUser(response.mosques, position, userLatLng),
            userLatLng,
            guestTrialScan
        )
        if (refresh || homeScreenLambda113(dynamicMode)) {
            // Falls back to the received list size when the server sends no count.
            val totalCount = response.count ?: orderedResponse.size
            homeScreenSetMosquesProgressively(
                mosques,
                progressTarget,
                revealedCount,
                orderedResponse,
                totalCount,
                refresh
            )
        } else {
            homeScreenLambda31(mosques, orderedResponse)
        }
        if (orderedResponse.isNotEmpty()) {
            if (hasAccess) {
                homeScreenApplyLevelOneDynamic(
                    mapCenter,
                    levelOneRadius,
                    levelOneZoom,
                    levelOneCount,
                    levelOneExpanded,
                    dynamicMode,
                    userLatLng,
                    orderedResponse
                )
            }
            // The cache is written only for a non-empty response, so an empty result never
            // overwrites a saved list.
            homeScreenPersistCache(
                cache,
                levelOneZoom,
                dynamicMode,
                cacheLabel,
                homeScreenLambda30(mosques),
                homeScreenLambda55(mapCenter),
                homeScreenLambda58(levelOneRadius),
                homeScreenPrayerCacheKey(apiValue)
            )
        }
        homeScreenLambda52(pageSize, 20)
        // Tier can only be blank here if the account reported a blank tier.
        if (homeScreenLambda45(tierLabel).isBlank()) {
            homeScreenLambda46(tierLabel, response.access?.tier ?: homeScreenLambda45(tierLabel))
        }
        homeScreenLambda43(infoMessage, null)
    } catch (e: Exception) {
        // Only failures from the nearby call or later reach this block, because the account and
        // favourites calls swallow their own errors. Offline order: last saved list, then an error
        // if a real position exists outside fallback mode, otherwise the bundled famous mosques.
        val saved = cache.loadNearby()
        if (saved.isNotEmpty()) {
            homeScreenLambda31(mosques, withDistancesFromUser(saved, position, userLatLng))
            homeScreenLambda43(infoMessage, "Showing last saved mosque list (offline).")
        } else if (!homeScreenLambda12(fallbackMode) && position != null) {
            homeScreenLambda40(errorMessage, e.message ?: "Failed to load mosques")
        } else {
            homeScreenLambda31(mosques, ProminentMosques.list)
            homeScreenLambda43(infoMessage, "Showing famous mosques (offline).")
            homeScreenLambda40(errorMessage, null)
        }
    } finally {
        homeScreenLambda34(isLoading, false)
    }
}
