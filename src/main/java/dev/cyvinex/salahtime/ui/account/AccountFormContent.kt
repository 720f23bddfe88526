package dev.cyvinex.salahtime.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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

/**
 * Holds no state of its own. Every field is a MutableState owned by the caller, so edits made here
 * and by the submit helpers show up in the caller's UI, and the caller's values show up here.
 */
private class AccountFormContent(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val sessionStore: SessionStore,
    private val onProfileChanged: (String) -> Unit,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val googleClientId: MutableState<String>,
    private val me: MutableState<MeResponse?>,
    private val displayNameDraft: MutableState<String>,
    private val favorites: MutableState<List<FavoriteRow>>,
    private val verifyToken: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Prefer email instead?", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                email.value,
                { email.value = it },
                label = { Text("Email") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            // PasswordVisualTransformation masks only what is drawn. password.value still holds
            // the plain text.
            OutlinedTextField(
                password.value,
                { password.value = it },
                label = { Text("Password (8+ characters)") },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
            )
            Button(
                onClick = {
                    scope.launch {
                        submitEmailSignIn(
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
                enabled = !busy.value && email.value.isNotBlank() && password.value.length >= 8,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Sign in with email") }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Same arguments as sign-in plus verifyToken, which only account creation
                        // receives.
                        submitCreateAccount(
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
                enabled = !busy.value && email.value.isNotBlank() && password.value.length >= 8,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Create account") }
        }
    }
}
