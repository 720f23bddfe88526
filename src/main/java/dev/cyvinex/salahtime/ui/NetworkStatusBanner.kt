/*
 * Shows a one-line status strip only when the connection is offline or slow. Offline uses the
 * error container colours and Slow uses the secondary container colours.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.cyvinex.salahtime.data.NetworkQuality

/** A thin strip while the connection is offline or slow; nothing for Good and Unknown. */
@Composable
fun NetworkStatusBanner(quality: NetworkQuality) {
    val text = when (quality) {
        NetworkQuality.Offline -> "You're offline. Showing saved data."
        NetworkQuality.Slow -> "Slow connection. Loading may take longer."
        // Returning early from the composable emits nothing at all, so Good and Unknown take no
        // space in the layout.
        NetworkQuality.Good, NetworkQuality.Unknown -> return
    }
    val offline = quality == NetworkQuality.Offline
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (offline) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        color = if (offline) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.labelMedium,
    )
}
