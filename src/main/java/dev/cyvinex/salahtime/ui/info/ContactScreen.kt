/*
 * A scrolling screen with a back button, a title and the support address. The address comes from
 * string resources and is both shown in the text and used as the mail recipient.
 */
package dev.cyvinex.salahtime.ui.info

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.cyvinex.salahtime.R

/** The support address, opened in the user's mail app. */
@Composable
fun ContactScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The address is read from resources, so a localised resource can supply a different one.
    val supportEmail = stringResource(R.string.contact_email_support)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Going back is left entirely to the caller through onBack.
        TextButton(onClick = onBack) { Text("← Back") }
        Text(stringResource(R.string.contact_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            "Questions, bug reports, or feedback — email $supportEmail.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Button(
            onClick = {
                context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$supportEmail")))
            },
        ) {
            Text(supportEmail)
        }
    }
}
