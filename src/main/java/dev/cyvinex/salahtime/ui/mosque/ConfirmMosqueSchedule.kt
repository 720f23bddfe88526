/*
 * Sends a schedule confirmation for one prayer of a mosque, then shows the server's reply as an
 * info message. It marks the session as having confirmed times and reloads the mosque detail into
 * the same screen state. An exception thrown anywhere in this path is written to error instead.
 */
package dev.cyvinex.salahtime.ui.mosque

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.LocationHelper
import dev.cyvinex.salahtime.data.MosqueDetail
import dev.cyvinex.salahtime.data.PrayerRow
import dev.cyvinex.salahtime.data.ScheduleConfirmRequest
import dev.cyvinex.salahtime.data.UiSessionCache
import dev.cyvinex.salahtime.data.apiMessage

/** Confirms the mosque schedule for a prayer, then reloads the mosque detail. */
internal suspend fun confirmMosqueSchedule(
    context: Context,
    userLatLng: LatLng?,
    prayerRow: PrayerRow,
    api: ApiClient,
    mosqueId: String,
    info: MutableState<String?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    mosque: MutableState<MosqueDetail?>,
    canFavorite: MutableState<Boolean>,
    canUpdate: MutableState<Boolean>,
    isAdmin: MutableState<Boolean>,
    favorited: MutableState<Boolean>,
    notifyEnabled: MutableState<Boolean>,
) {
    try {
        // Without a known user position, the fallback centre point is passed, so the request still
        // carries a location.
        val geo = LocationHelper.currentPayload(context, userLatLng ?: LocationHelper.WORLD_CENTER)
        // Jummah is confirmed as the dhuhr slot.
        val prayer = prayerRow.prayer?.takeIf { it != "jummah" } ?: "dhuhr"
        val resp = api.service.confirmSchedule(
            mosqueId,
            ScheduleConfirmRequest(
                prayer = prayer,
                location = geo,
            ),
        )
        // Uses the server message first, then the blessing text, then the literal default.
        info.value = resp.message ?: resp.blessing ?: "Confirmed"
        UiSessionCache.mosqueTimesConfirmed = true
        // Runs only after a successful confirm. If confirmSchedule throws, info and the session
        // flag stay unchanged and no reload happens.
        loadMosqueDetail(
            api = api,
            mosqueId = mosqueId,
            userLatLng = userLatLng,
            loading = loading,
            error = error,
            mosque = mosque,
            canFavorite = canFavorite,
            canUpdate = canUpdate,
            isAdmin = isAdmin,
            favorited = favorited,
            notifyEnabled = notifyEnabled,
        )
    } catch (e: Exception) {
        error.value = e.apiMessage()
    }
}
