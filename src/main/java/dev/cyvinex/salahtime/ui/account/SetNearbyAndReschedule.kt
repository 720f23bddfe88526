/*
 * Saves the nearby channel switch, may request background location, then calls reschedule with the
 * caller's scope, context, api and callback.
 */
package dev.cyvinex.salahtime.ui.account

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import kotlinx.coroutines.CoroutineScope

/** Toggle the nearby channel. On enable (Android 10+) this also fires the
 * background-location permission request before rescheduling. */
suspend fun setNearbyAndReschedule(
    prefs: NotificationPrefs,
    enabled: Boolean,
    bgLocation: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    context: Context,
    api: ApiClient,
    onChanged: () -> Unit,
) {
    prefs.setNearby(enabled)
    // Disabling, or running below API 29, skips the request and goes straight to reschedule.
    if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Launching does not wait for the user's answer, so reschedule below is called before the
        // permission result is known.
        bgLocation.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }
    reschedule(scope, context, prefs, api, onChanged)
}
