/*
 * Reloads a mosque's detail by passing every argument unchanged to loadMosqueDetail. This gives
 * screens a refresh entry point that takes the same screen-state parameters.
 */
package dev.cyvinex.salahtime.ui.mosque

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MosqueDetail

/** Reloads the mosque detail into the given screen state. */
internal suspend fun refreshMosqueDetail(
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
    // Unlike confirmMosqueSchedule, no try/catch wraps this call, so any exception that
    // loadMosqueDetail lets through reaches the caller.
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
}
