/*
 * Two stateless Compose alert dialogs ask the user to turn on location or allow precise location;
 * they only call back, so the caller must stop showing them inside onDismiss or onOpenSettings.
 */
package dev.cyvinex.salahtime.ui.location

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun EnableLocationDialog(
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // A back press or an outside tap calls onDismiss, the same callback as "Not now", so the
    // caller sees both as one choice.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onOpenSettings) {
                Text("Turn on")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Not now")
            }
        },
        title = {
            Text("Turn on location")
        },
        text = {
            Text("Precise times depend on your current location. Turn on location or choose a city to see prayer times.")
        }
    )
}

@Composable
fun PreciseLocationDialog(
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // Dismissal here likewise shares onDismiss with the "Cancel" button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onOpenSettings) {
                Text("Allow precise location")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = {
            Text("Precise location needed")
        },
        text = {
            Text("Allow access to precise location to calculate an accurate prayer time.")
        }
    )
}
