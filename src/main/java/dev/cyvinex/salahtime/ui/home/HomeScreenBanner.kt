/*
 * Shows a one-line home-screen status banner whose text depends only on the location-denied flag;
 * because the flag's value is read during composition, the text recomposes whenever that flag
 * flips.
 */
package dev.cyvinex.salahtime.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.cyvinex.salahtime.R

@Composable
internal fun HomeScreenBanner(locationDenied: MutableState<Boolean>) {
    // Any false value falls to the slow-GPS message, including the time before any fix has
    // arrived.
    Text(
        text = stringResource(
            if (locationDenied.value) {
                R.string.location_denied_banner
            } else {
                R.string.location_gps_slow_banner
            },
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.bodySmall,
    )
}
