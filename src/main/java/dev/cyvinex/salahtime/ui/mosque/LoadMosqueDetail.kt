/*
 * Fetches one mosque and copies the reply into the caller's state holders. The detail, the error
 * and the two permission flags come from the mosque call, while the admin, favourite and
 * notification flags each come from a separate account call that yields false on any failure.
 * Loading is raised first and lowered in finally on every path.
 */
package dev.cyvinex.salahtime.ui.mosque

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MosqueDetail
import dev.cyvinex.salahtime.data.apiMessage

/** Loads the mosque detail, the access flags, the favourite and the notification state. */
internal suspend fun loadMosqueDetail(
    api: ApiClient,
    mosqueId: String,
    userLatLng: LatLng?,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    mosque: MutableState<MosqueDetail?>,
    canFavorite: MutableState<Boolean>,
    canUpdate: MutableState<Boolean>,
    isAdmin: MutableState<Boolean>,
    favorited: MutableState<Boolean>,
    notifyEnabled: MutableState<Boolean>,
) {
    loading.value = true
    try {
        // A null position sends null latitude and longitude.
        val res = api.service.mosque(mosqueId, userLatLng?.latitude, userLatLng?.longitude)
        mosque.value = res.mosque
        // Assigned even when null, so a successful reply clears an earlier error.
        error.value = res.error
        // A missing access block means no permission, since null == true is false.
        canFavorite.value = res.access?.canFavorite == true
        canUpdate.value = res.access?.canUpdateTimes == true
        // The account calls fail for a signed-out user; that leaves the flags off, not an error.
        isAdmin.value = runCatching { api.service.me().user?.isAdmin == true }.getOrDefault(false)
        favorited.value = runCatching {
            api.service.favorites().favorites.any { it.mosqueId == mosqueId }
        }.getOrDefault(false)
        notifyEnabled.value = runCatching {
            mosqueId in api.service.notificationSubscriptions().mosqueIds
        }.getOrDefault(false)
    } catch (e: Exception) {
        // Only a failure of the mosque call reaches here, and it comes before any holder was set,
        // so previously loaded values stay.
        error.value = e.apiMessage()
    } finally {
        loading.value = false
    }
}
