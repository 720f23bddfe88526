/*
 * Switches favourite notifications off on the server, then reloads the account into the caller's
 * state holders.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.FavouriteNotificationsRequest
import dev.cyvinex.salahtime.data.MeResponse

internal suspend fun disableFavouriteNotifications(
    client: ApiClient,
    onProfileChanged: (String?) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    displayNameDraft: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>,
) {
    // A failed request is ignored; the account is reloaded either way.
    runCatching { client.service.setFavouriteNotifications(FavouriteNotificationsRequest(enabled = false)) }
    // Runs only after the request above has returned or thrown, so the reload starts after the
    // change has been attempted. It receives the same MutableState objects the caller already
    // observes.
    refresh(client, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
}
