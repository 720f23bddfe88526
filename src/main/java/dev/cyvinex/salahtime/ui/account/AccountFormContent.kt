/*
 * Renders the email-and-password part of the account screen and hands each button press to signIn
 * or register in the caller's coroutine scope. Every piece of state is a MutableState owned by the
 * caller, so the fields, the button enablement and the suspend calls all read and write the same
 * holders. Whatever those calls write shows up on the next recomposition.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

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
    onProfileChanged: (String?) -> Unit,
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
    verifyToken: MutableState<String?>,
) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Prefer email instead?", style = MaterialTheme.typography.titleMedium)
            // Each keystroke writes straight into the shared email holder, so canPasswordSubmit
            // and canRegister below are recomputed from the new text on the next recomposition.
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = { Text("Email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            // The visual transformation only masks what is drawn; password.value keeps the text as
            // typed, and that is what signIn and register receive.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("Password (8+ characters)") },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )

            val canPasswordSubmit = !busy.value &&
                email.value.isNotBlank() &&
                password.value.length >= 8
            Button(
                onClick = {
                    scope.launch {
                        // launch returns at once and the click handler does not wait for signIn to
                        // finish, so the only gate against a repeated tap is the enabled flag
                        // computed from busy.
                        signIn(
                            api = api,
                            sessionStore = sessionStore,
                            busy = busy,
                            error = error,
                            email = email,
                            password = password,
                            info = info,
                            onProfileChanged = onProfileChanged,
                            loading = loading,
                            googleClientId = googleClientId,
                            me = me,
                            displayNameDraft = displayNameDraft,
                            favorites = favorites,
                        )
                    }
                },
                enabled = canPasswordSubmit,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Sign in with email") }

            // Uses the same three conditions as canPasswordSubmit, so for identical input the two
            // buttons are always enabled or disabled together.
            val canRegister = !busy.value &&
                email.value.isNotBlank() &&
                password.value.length >= 8
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // register takes the same holders as signIn plus verifyToken, the one
                        // holder that the sign-in path never receives.
                        register(
                            api = api,
                            sessionStore = sessionStore,
                            busy = busy,
                            error = error,
                            email = email,
                            password = password,
                            verifyToken = verifyToken,
                            info = info,
                            onProfileChanged = onProfileChanged,
                            loading = loading,
                            googleClientId = googleClientId,
                            me = me,
                            displayNameDraft = displayNameDraft,
                            favorites = favorites,
                        )
                    }
                },
                enabled = canRegister,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Create account") }
        }
}
