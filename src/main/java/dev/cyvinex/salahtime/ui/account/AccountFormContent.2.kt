package dev.cyvinex.salahtime.ui.account

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.SessionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AccountFormContent(
    scope: CoroutineScope,
    api: ApiClient,
    sessionStore: SessionStore,
    onProfileChanged: (String) -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    loading: MutableState<Boolean>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    displayNameDraft: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>,
    verifyToken: MutableState<String>,
) {
    OutlinedTextField(
        value = email.value,
        onValueChange = { email.value = it },
        label = { Text("Email") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = Modifier.fillMaxWidth(),
    )

    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it },
        label = { Text("Password") },
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
    )

    // Sign-in is enabled only when no request is running, the email is not blank and the password
    // has at least 8 characters. The busy check keeps a second tap from starting a parallel
    // request.
    val canPasswordSubmit = !busy.value &&
        email.value.isNotBlank() &&
        password.value.length >= 8
    Button(
        onClick = {
            scope.launch {
                busy.value = true
                error.value = null
                try {
                    // Only the email is trimmed. The password is sent exactly as typed.
                    val session = api.login(email.value.trim(), password.value)
                    // The session is saved before the account reload. If a later call throws, the
                    // session stays saved and only the error message is shown.
                    sessionStore.save(session)
                    // The password is cleared only after a successful sign-in, so a failed attempt
                    // can be retried without retyping it.
                    password.value = ""
                    info.value = null
                    // Reload the signed-in account
                    loading.value = true
                    googleClientId.value = api.googleClientId()
                    val profile = api.me()
                    me.value = profile
                    displayNameDraft.value = profile.displayName
                    favorites.value = api.favorites()
                    // This runs only after the profile and favorites have all loaded without an
                    // exception.
                    onProfileChanged(profile.displayName)
                } catch (e: Exception) {
                    error.value = e.message ?: "Sign-in failed"
                } finally {
                    // This also runs when the failure happened before loading was set, which
                    // leaves both flags false in every case.
                    loading.value = false
                    busy.value = false
                }
            }
        },
        enabled = canPasswordSubmit,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Sign in") }

    // Create account uses the same rule as sign-in.
    val canVerify = !busy.value &&
        email.value.isNotBlank() &&
        password.value.length >= 8
    OutlinedButton(
        onClick = {
            scope.launch {
                busy.value = true
                error.value = null
                try {
                    val result = api.register(email.value.trim(), password.value)
                    // As with sign-in, the session is saved before the reload. An error after this
                    // point keeps the new account signed in.
                    sessionStore.save(result.session)
                    password.value = ""
                    // A missing token is stored as an empty string, never null.
                    verifyToken.value = result.verifyToken.orEmpty()
                    info.value = "Verification email sent"
                    // Reload the newly created account
                    loading.value = true
                    googleClientId.value = api.googleClientId()
                    val profile = api.me()
                    me.value = profile
                    displayNameDraft.value = profile.displayName
                    favorites.value = api.favorites()
                    onProfileChanged(profile.displayName)
                } catch (e: Exception) {
                    error.value = e.message ?: "Registration failed"
                } finally {
                    loading.value = false
                    busy.value = false
                }
            }
        },
        enabled = canVerify,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Create account") }
}
