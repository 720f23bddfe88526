/*
 * Collects the container's app update flow and, while it holds a value, draws a full-width strip
 * with the version, the message and two actions.
 */
package dev.cyvinex.salahtime.ui.updates

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.cyvinex.salahtime.AppContainer
import dev.cyvinex.salahtime.updates.AppUpdatePrefs

/**
 * Shows the update found by [AppContainer.refreshAppUpdate]; nothing while there is none. "Update"
 * opens the APK link, "Later" snoozes the check and hides the banner.
 */
@Composable
fun AppUpdateBanner(container: AppContainer) {
    val update by container.appUpdate.collectAsState()
    // A null update returns before anything is drawn, so the banner takes no space.
    val current = update ?: return
    val context = LocalContext.current
    Surface(color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                // Version and message are read from the collected value, so a new emission redraws
                // them.
                Text("Update available: ${current.version}", style = MaterialTheme.typography.titleSmall)
                Text(current.message, style = MaterialTheme.typography.bodySmall)
            }
            // The snooze is stored before the in-memory update is cleared.
            TextButton(
                onClick = {
                    AppUpdatePrefs.snooze(context)
                    container.clearAppUpdate()
                },
            ) { Text("Later") }
            // The link is opened with a plain view intent from the composition's context; the
            // update is not cleared here, so the banner is still shown on return.
            Button(
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(current.apkUrl)))
                },
            ) { Text("Update") }
        }
    }
}
