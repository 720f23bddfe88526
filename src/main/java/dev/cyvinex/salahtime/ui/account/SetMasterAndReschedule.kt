/*
 * Saves the master notification switch to prefs, then calls reschedule with the caller's scope,
 * context, api and callback.
 */
package dev.cyvinex.salahtime.ui.account

import android.content.Context
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import kotlinx.coroutines.CoroutineScope

/** Toggle all notifications, persist, then reschedule. */
suspend fun setMasterAndReschedule(
    prefs: NotificationPrefs,
    enabled: Boolean,
    scope: CoroutineScope,
    context: Context,
    api: ApiClient,
    onChanged: () -> Unit,
) {
    // Written before reschedule runs, which receives this same prefs object.
    prefs.setMaster(enabled)
    reschedule(scope, context, prefs, api, onChanged)
}
