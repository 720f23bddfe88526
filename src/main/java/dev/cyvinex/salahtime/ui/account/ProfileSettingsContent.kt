/*
 * Shows the signed-in user's profile details and the actions to change them. Edit mode for the
 * name and password is driven by the editingName and changingPassword states. Each action launches
 * a helper in the caller's scope and passes it the shared MutableState holders, so busy, error and
 * info are owned by the caller. The save, sign-out and delete buttons are disabled while busy is
 * true.
 */
package dev.cyvinex.salahtime.ui.account

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.AuthUser
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The signed-in profile: email and its verification, phone, display name (edit → saveDisplayName),
 * password (set → savePassword), sign out (signOutAccount) and delete (opens the confirm dialog
 * through showDelete).
 */
@Composable
fun ProfileSettingsContent(
    user: AuthUser?,
    api: ApiClient,
    scope: CoroutineScope,
    sessionStore: SessionStore,
    context: Context,
    onProfileChanged: (String?) -> Unit,
    me: MutableState<MeResponse?>,
    displayNameDraft: MutableState<String>,
    favorites: MutableState<List<FavoriteRow>>,
    showDelete: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    loading: MutableState<Boolean>,
    googleClientId: MutableState<String?>,
    editingName: MutableState<Boolean>,
    changingPassword: MutableState<Boolean>,
    password: MutableState<String>,
) {
    // Secondary lines are drawn in the text colour at 70% opacity.
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
    Text("Email: ${user?.email ?: "—"}", style = MaterialTheme.typography.bodyMedium)
    Text(
        if (user?.emailVerified == true) "Email verified" else "Email not verified",
        color = muted,
        style = MaterialTheme.typography.bodySmall,
    )
    // The phone line appears only when the last four digits are present and not blank.
    user?.phoneLastFour?.takeIf { it.isNotBlank() }?.let {
        Text("Phone: ••••$it", color = muted, style = MaterialTheme.typography.bodySmall)
    }

    if (editingName.value) {
        OutlinedTextField(
            value = displayNameDraft.value,
            onValueChange = { displayNameDraft.value = it },
            label = { Text("Display name (2-32 letters)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    scope.launch {
                        // The name is taken from the displayNameDraft holder that the helper
                        // receives, not from the text field directly.
                        saveDisplayName(
                            api, onProfileChanged, busy, error, displayNameDraft, info, editingName,
                            loading, googleClientId, me, favorites,
                        )
                    }
                },
                enabled = !busy.value,
            ) { Text("Save name") }
            // Cancel resets the draft to the saved name, so the next edit starts from the stored
            // value rather than leftover typing.
            TextButton(
                onClick = {
                    displayNameDraft.value = user?.displayName ?: ""
                    editingName.value = false
                },
            ) { Text("Cancel") }
        }
    } else {
        // A missing or blank name is shown as a dash.
        Text("Name: ${user?.displayName?.ifBlank { null } ?: "—"}", style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = { editingName.value = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Edit name")
        }
    }

    if (changingPassword.value) {
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("New password (8+ characters)") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    scope.launch { savePassword(api, busy, password, info, changingPassword, error) }
                },
                enabled = !busy.value && password.value.length >= 8,
            ) { Text("Save password") }
            // Cancel also clears the typed password, so it is not still in the field the next time
            // the form opens.
            TextButton(
                onClick = {
                    password.value = ""
                    changingPassword.value = false
                },
            ) { Text("Cancel") }
        }
    } else {
        OutlinedButton(onClick = { changingPassword.value = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Change password")
        }
    }

    OutlinedButton(
        onClick = {
            scope.launch {
                // Sign out passes the same holders, so the helper is able to clear the profile,
                // favourites and messages it receives.
                signOutAccount(
                    sessionStore, context, onProfileChanged, api, loading, error, googleClientId, me,
                    displayNameDraft, favorites, info,
                )
            }
        },
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Sign out") }
    // This only sets the flag. The confirmation dialog and the deletion itself happen wherever
    // showDelete is read.
    TextButton(onClick = { showDelete.value = true }, enabled = !busy.value) {
        Text("Delete account", color = MaterialTheme.colorScheme.error)
    }
}
