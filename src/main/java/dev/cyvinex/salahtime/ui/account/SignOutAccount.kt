/*
 * Signs the user out of the server session, the local stores and the Google client, then reloads
 * the account states through refresh. Only the server call is guarded, so local state is cleared
 * even when it fails.
 */
package dev.cyvinex.salahtime.ui.account

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.data.UiSessionCache

suspend fun signOutAccount(
    sessionStore: SessionStore,
    context: Context,
    onProfileChanged: (String?) -> Unit,
    api: ApiClient,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    displayNameDraft: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>,
    info: MutableState<String?>
) {
    // runCatching drops any failure, so a failed server sign-out shows no error and does not stop
    // the local cleanup.
    runCatching { api.service.signOut() }
    sessionStore.clear()
    UiSessionCache.me = null
    UiSessionCache.favorites = emptyList()
    UiSessionCache.accountHydrated = false
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
    GoogleSignIn.getClient(context, gso).signOut()
    onProfileChanged(null)
    // Runs after the session store and cache are cleared, so it reloads without the stored
    // session. The "Signed out" message is set after it returns.
    refresh(api, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
    setInfo(info, "Signed out")
}
