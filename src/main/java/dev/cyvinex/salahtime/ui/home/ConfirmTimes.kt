/*
 * Asks the API to confirm all of a mosque's times, sending a location payload, and reports the
 * result through Compose state owned by the caller.
 */
package dev.cyvinex.salahtime.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.LocationHelper
import dev.cyvinex.salahtime.data.MosqueSummary
import dev.cyvinex.salahtime.data.ScheduleConfirmRequest
import dev.cyvinex.salahtime.data.apiMessage

suspend fun confirmTimes(
    context: Context,
    userLatLng: LatLng?,
    api: ApiClient,
    mosque: MosqueSummary,
    onTimesChanged: () -> Unit,
    bellMenu: MutableState<Boolean>,
    confirmNote: MutableState<String?>,
) {
    try {
        // Without a known user position, the payload is built from LocationHelper.WORLD_CENTER, so
        // the request still carries a location.
        val payload = LocationHelper.currentPayload(context, userLatLng ?: LocationHelper.WORLD_CENTER)
        api.service.confirmSchedule(
            mosque.id,
            ScheduleConfirmRequest(confirmAll = true, location = payload),
        )
        bellMenu.value = false
        confirmNote.value = "Times confirmed"
        onTimesChanged()
    } catch (e: Exception) {
        // On failure the bell menu stays open and onTimesChanged is not called.
        confirmNote.value = e.apiMessage()
    }
}
