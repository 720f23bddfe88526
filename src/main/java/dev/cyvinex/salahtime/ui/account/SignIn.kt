/*
 * Signs in with email and password, saves the access token, sets a greeting and then calls refresh
 * so the account states reload. The busy flag is raised for the whole call and dropped in finally.
 * Error is cleared first, then set from the server's error text or an exception message.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.EmailCreds
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.SessionStore

internal suspend fun signIn(
    api: ApiClient,
    sessionStore: SessionStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
    info: MutableState<String?>,
    onProfileChanged: (String?) -> Unit,
    loading: MutableState<Boolean>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    displayNameDraft: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>,
) {
    busy.value = true
    error.value = null
    try {
        val resp = api.service.emailLogin(EmailCreds(email.value.trim(), password.value))
        // A blank token is treated as failure; the return still clears busy.
        if (resp.accessToken.isNullOrBlank()) {
            error.value = resp.error ?: "Sign in failed"
            return
        }
        sessionStore.setAccessToken(resp.accessToken)
        val name = resp.user?.displayName
        // A blank display name falls back to the server's greeting, then to the fixed text.
        info.value = if (name.isNullOrBlank()) {
            resp.greeting ?: "Assalamualaikum"
        } else {
            "Assalamualaikum $name"
        }
        refresh(api, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
