/*
 * Deletes the signed-in account on the server, then clears the stored session, reports a null
 * profile name and hands the screen's state holders to refresh. Progress shows through busy and
 * the outcome through info or error.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.SessionStore

private suspend fun deleteUserAccount(
    api: ApiClient,
    sessionStore: SessionStore,
    onProfileChanged: (name: String?) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    me: MutableState<MeResponse?>,
    favorites: MutableState<List<FavoriteRow>>,
    displayNameDraft: MutableState<String>,
    loading: MutableState<Boolean>,
    googleClientId: MutableState<String?>,
) {
    busy.value = true
    try {
        api.service.deleteAccount()
        // This runs only after deleteAccount returns. If that call throws, the session is left in
        // place and the exception message goes to error.
        sessionStore.clear()
        onProfileChanged(null)
        refresh(
            api,
            onProfileChanged,
            loading,
            error,
            googleClientId,
            me,
            displayNameDraft,
            favorites,
        )
        info.value = "Account deleted"
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
