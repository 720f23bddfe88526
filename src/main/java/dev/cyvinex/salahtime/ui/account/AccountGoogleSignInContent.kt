/*
 * Shows the Google sign-in note and button for the account screen, with all inputs fixed when the
 * private class is built. Content reads busy and googleConfigReady on each recomposition, and a
 * press forwards the context, launcher and shared holders to startGoogle.
 */
package dev.cyvinex.salahtime.ui.account

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class AccountGoogleSignInContent(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val googleSignInEnabled: Boolean,
    private val googleClientId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val info: MutableState<String?>,
    private val googleConfigReady: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Text(
            "We create your Salahtime account automatically. Your Google email is your username.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The spinner shows only when busy and googleConfigReady are both true; enabled comes from
        // a plain Boolean, so it changes only with a new instance.
        GoogleSignInButton(
            onClick = { startGoogle(context, googleClientId, error, busy, info, launcher) },
            enabled = googleSignInEnabled,
            loading = busy.value && googleConfigReady.value,
        )
    }
}
