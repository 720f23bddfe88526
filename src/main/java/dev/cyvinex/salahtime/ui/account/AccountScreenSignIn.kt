/*
 * Signs in with email and password, stores the access token and reloads account state, following
 * the same busy, error and finally pattern as registration. Instead of keeping a verification
 * token, it sets a greeting as the info message.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.EmailCreds
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.SessionStore

private suspend fun emailSignIn(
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
        val res = api.service.emailLogin(EmailCreds(email.value.trim(), password.value))
        val token = res.accessToken
        if (token.isNullOrBlank()) {
            error.value = res.error ?: "Sign in failed"
            return
        }
        sessionStore.setAccessToken(token)
        // Greeting fallback: a non-blank display name N gives "Assalamualaikum N"; a blank or
        // missing name uses res.greeting, and if that is null too, plain "Assalamualaikum".
        info.value = res.user?.displayName?.takeIf { it.isNotBlank() }?.let { "Assalamualaikum $it" }
            ?: res.greeting
            ?: "Assalamualaikum"
        refresh(api, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
    } catch (e: Exception) {
        // Any exception sets error to its message, which leaves error null when the exception
        // carries no message.
        error.value = e.message
    } finally {
        busy.value = false
    }
}
