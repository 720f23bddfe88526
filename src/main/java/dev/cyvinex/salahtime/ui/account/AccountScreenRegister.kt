/*
 * Registers a new account by email and password and, on success, stores the returned access token
 * and reloads account state. emailRegister sets busy and clears error, then calls the service. On
 * failure it shows the server's error. Otherwise it saves the token, keeps verifyToken, sets an
 * info message and calls refresh with the shared state holders.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.EmailCreds
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.SessionStore

private suspend fun emailRegister(
    api: ApiClient,
    sessionStore: SessionStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
    verifyToken: MutableState<String?>,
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
        // Only the email is trimmed; the password is sent exactly as typed.
        val res = api.service.emailRegister(EmailCreds(email.value.trim(), password.value))
        val token = res.accessToken
        // A null or blank token counts as failure; the early return still runs the finally block,
        // so busy is reset on this path too.
        if (token.isNullOrBlank()) {
            error.value = res.error ?: "Registration failed"
            return
        }
        sessionStore.setAccessToken(token)
        verifyToken.value = res.verifyToken
        info.value = res.verifyAddress?.let { "Send verification email to: $it" } ?: "Registered — verify your email"
        // refresh is reached only on success, after the token has been stored.
        refresh(api, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
