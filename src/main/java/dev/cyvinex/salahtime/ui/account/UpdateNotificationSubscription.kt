/*
 * Turns notifications for one favourite mosque on or off, then reloads the account into the
 * caller's state holders.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.NotificationSubscriptionRequest

/**
 * Only favourite.mosqueId is sent from the row, and enabled is passed as given, so one function
 * covers both directions. For example, enabled = false with mosqueId 7 sends a request to disable
 * mosque 7.
 */
internal suspend fun updateNotificationSubscription(
    client: ApiClient,
    favourite: FavoriteRow,
    enabled: Boolean,
    onProfileChanged: (String?) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    displayNameDraft: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>,
) {
    // A failed request is ignored; the account is reloaded either way.
    runCatching { client.service.setNotificationSubscription(NotificationSubscriptionRequest(mosqueId = favourite.mosqueId, enabled = enabled)) }
    refresh(client, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
}
