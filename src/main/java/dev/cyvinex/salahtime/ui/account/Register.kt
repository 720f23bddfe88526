/*
 * Registers an email account through the API, stores the returned access token, records the
 * verification token and an info message, then calls refresh with the profile and favorites
 * states. The busy flag covers the whole call and is cleared in finally. Error is cleared first,
 * then filled from the server's error text or an exception message.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.EmailCreds
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.SessionStore

internal suspend fun register(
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
        val resp = api.service.emailRegister(EmailCreds(email.value.trim(), password.value))
        // A missing or blank token counts as failure even without an error field, and the early
        // return still runs finally.
        if (resp.accessToken.isNullOrBlank()) {
            error.value = resp.error ?: "Registration failed"
            return
        }
        sessionStore.setAccessToken(resp.accessToken)
        verifyToken.value = resp.verifyToken
        // The generic text is used when verifyAddress is null.
        info.value = resp.verifyAddress?.let { "Send verification email to: $it" }
            ?: "Registered — verify your email"
        refresh(api, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
