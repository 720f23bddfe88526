package dev.cyvinex.salahtime.ui.account

import android.content.Context
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.notifications.MosqueSyncWorker
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import dev.cyvinex.salahtime.notifications.SalahAlarmScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies changed notification settings: reschedules the sync worker and the salah alarms from
 * [prefs], then calls [onChanged].
 */
suspend fun reschedule(
    scope: CoroutineScope,
    context: Context,
    prefs: NotificationPrefs,
    api: ApiClient,
    onChanged: () -> Unit,
) {
    // Runs on IO because rescheduleAll makes a network call. rescheduleAll swallows its own
    // failures.
    withContext(Dispatchers.IO) {
        MosqueSyncWorker.schedule(context, prefs)
        SalahAlarmScheduler(context, prefs, api).rescheduleAll()
    }
    // Runs on the caller's dispatcher, after both schedules finish.
    onChanged()
}
