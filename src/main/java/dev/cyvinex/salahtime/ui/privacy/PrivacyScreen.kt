/*
 * Shows a fixed, scrollable privacy notice under a back button. Navigation is left to the caller
 * through onBack. The only state held here is the scroll position.
 */
package dev.cyvinex.salahtime.ui.privacy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    // verticalScroll comes before padding in the chain, so the 16dp inset sits inside the
    // scrolling content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The label says Settings, but the destination depends only on the onBack lambda the
        // caller passes in.
        TextButton(onClick = onBack) { Text("← Settings") }
        Text(
            "Privacy",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        Text(
            "We collect only what is needed: verified email (hashed where applicable), optional Google account identity, " +
                "optional phone verification for mosque contributions, location while you use the map, and prayer-time " +
                "updates you submit. We do not sell personal data. You can delete your account from Account. Full policy: " +
                "https://app.example/privacy",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
