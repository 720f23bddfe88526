/*
 * Flips a mosque's favorite status on the server and mirrors the result into the favorited state,
 * reporting failures through error.
 */
package dev.cyvinex.salahtime.ui.mosque

import androidx.compose.runtime.MutableState

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRequest
import dev.cyvinex.salahtime.data.apiMessage

/** Adds or removes the mosque from favorites, depending on the current state. */
internal suspend fun toggleFavorite(
    api: ApiClient,
    mosqueId: String,
    favorited: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        // The local flag changes only after the server call returns, so a failed request leaves
        // favorited as it was.
        if (favorited.value) {
            api.service.removeFavorite(mosqueId)
            favorited.value = false
        } else {
            api.service.addFavorite(FavoriteRequest(mosqueId))
            favorited.value = true
        }
    } catch (e: Exception) {
        error.value = e.apiMessage()
    }
}
