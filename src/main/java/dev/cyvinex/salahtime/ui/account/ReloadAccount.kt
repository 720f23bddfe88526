/*
 * Reloads the account state without sending any change to the server first.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse

internal suspend fun reloadAccount(
    client: ApiClient,
    onProfileChanged: (String?) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    displayNameDraft: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>,
) {
    // The caller's loading, error, profile and favourites holders pass through as-is, so any
    // writes made during the reload reach the caller directly.
    refresh(client, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
}
