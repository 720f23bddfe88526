/*
 * Runs the update check only when the button is tapped, keeping the step, the found update and the
 * error message in remembered state. The when block shows a result for the current step, and the
 * button launches the check. That check moves the step to UpToDate or UpdateAvailable, or to Error
 * with a message taken from the exception.
 */
package dev.cyvinex.salahtime.ui.account

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.apiMessage
import dev.cyvinex.salahtime.updates.AppUpdateChecker
import kotlinx.coroutines.launch

/**
 * Checks for a newer build on request: Idle → Checking → UpToDate or UpdateAvailable (or Error);
 * an available update opens its APK link.
 */
@Composable
fun CheckForUpdatesSection(api: ApiClient) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val step = remember { mutableStateOf(UpdateStep.Idle) }
    val update = remember { mutableStateOf<AppUpdateChecker.UpdateInfo?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    when (step.value) {
        UpdateStep.UpToDate -> Text("You have the latest version.", style = MaterialTheme.typography.bodySmall)
        // The success path sets update before step, so by the time UpdateAvailable is shown the
        // found update is already there to read.
        UpdateStep.UpdateAvailable -> update.value?.let { found ->
            Text("Version ${found.version} is available.", style = MaterialTheme.typography.bodyMedium)
            Text(found.message, style = MaterialTheme.typography.bodySmall)
            // Hands the APK link to whichever app handles ACTION_VIEW. This screen does not
            // download anything itself.
            Button(
                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(found.apkUrl))) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Download update") }
        }
        UpdateStep.Error -> error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        else -> Unit
    }
    OutlinedButton(
        onClick = {
            scope.launch {
                // Setting Checking first disables the button and changes its label, so a second
                // tap cannot start a parallel check. Clearing error stops an old message from
                // lingering.
                step.value = UpdateStep.Checking
                error.value = null
                try {
                    val found = AppUpdateChecker.check(api.service)
                    update.value = found
                    // A null result from check means no newer build exists.
                    step.value = if (found == null) UpdateStep.UpToDate else UpdateStep.UpdateAvailable
                } catch (e: Exception) {
                    // Any exception lands here, so a network failure shows as an error message
                    // rather than crashing the screen.
                    error.value = e.apiMessage()
                    step.value = UpdateStep.Error
                }
            }
        },
        enabled = step.value != UpdateStep.Checking,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (step.value == UpdateStep.Checking) "Checking…" else "Check for updates")
    }
}
