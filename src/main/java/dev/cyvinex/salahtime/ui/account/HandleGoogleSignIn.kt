/*
 * Completes a Google sign-in by reading an ID token from the sign-in result Intent, exchanging it
 * with the backend for an access token, saving that token and then calling refresh with the shared
 * Compose state holders. Progress and outcome are reported only through the passed MutableState
 * values: busy covers the whole attempt, error receives failure text and info the greeting.
 */
package dev.cyvinex.salahtime.ui.account

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.GoogleAuthRequest
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.SessionStore

/**
 * Every early return and caught exception still passes through the finally block, so busy is reset
 * on all paths.
 */
internal suspend fun handleGoogleSignIn(
    data: Intent?,
    api: ApiClient,
    sessionStore: SessionStore,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    onProfileChanged: (String?) -> Unit,
    loading: MutableState<Boolean>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    displayNameDraft: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>,
) {
    val unknownFail = "Google sign-in failed"
    busy.value = true
    // Clears an error from an earlier attempt; info is not cleared here.
    error.value = null
    try {
        val idToken =
            GoogleSignIn.getSignedInAccountFromIntent(data)
                .getResult(ApiException::class.java)
                .idToken
        // The attempt stops before contacting the backend when no usable ID token came back.
        if (idToken.isNullOrBlank()) {
            error.value = "Google did not return an ID token. Check Android OAuth client + SHA-1."
            return
        }
        val res = api.service.googleAuth(GoogleAuthRequest(idToken))
        // A blank access token counts as failure, and the server's error text is shown when
        // present.
        if (res.accessToken.isNullOrBlank()) {
            error.value = res.error ?: unknownFail
            return
        }
        sessionStore.setAccessToken(res.accessToken)
        // A blank display name counts as missing, so the greeting falls back to the server's
        // greeting, then to the fixed text.
        val nameForGreeting =
            res.user?.displayName?.takeIf { it.isNotBlank() }
        info.value =
            if (nameForGreeting != null) "Assalamualaikum $nameForGreeting"
            else res.greeting ?: "Assalamualaikum"
        // Called only after setAccessToken has stored the new token.
        refresh(api, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
    } catch (ae: ApiException) {
        error.value =
            when (ae.statusCode) {
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> "Sign-in cancelled"
                CommonStatusCodes.DEVELOPER_ERROR ->
                    "Google sign-in not configured for this APK. In Google Cloud Console add an Android OAuth client for ${context.packageName}. Play-installed builds need Play App Signing SHA-1: 35:75:B5:DF:81:B0:AA:69:3D:F5:2D:D7:B5:22:A8:49:D6:24:38:91 (sideload/upload key SHA-1: A9:C2:DA:7B:3A:10:AE:01:02:3F:4F:E4:1C:CB:2B:F9:58:26:59:09)"
                else ->
                    "Google sign-in failed (${ae.statusCode}): ${ae.localizedMessage ?: "unknown"}"
            }
    } catch (ex: Exception) {
        error.value = ex.message ?: unknownFail
    } finally {
        busy.value = false
    }
}
