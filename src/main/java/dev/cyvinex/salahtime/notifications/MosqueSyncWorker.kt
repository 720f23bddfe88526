/*
 * Polls the backend for mosque changes and turns each returned item into a local notification, as
 * far as the user's notification preferences allow. doWork reads one preferences snapshot and
 * stops with success when notifications are off or no access token is stored. Otherwise it calls
 * notificationDelta with the stored cursor and last location, saves the returned cursor, and posts
 * one notification per item whose type has its toggle on. The companion's schedule enqueues this
 * worker as unique periodic work and picks the interval from the same preferences when it runs, so
 * a change to the nearby toggle or the saved location takes effect only on the next schedule call.
 */
package dev.cyvinex.salahtime.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.SalahtimeApp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

class MosqueSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as SalahtimeApp
        val prefs = app.container.notificationPrefs
        // One snapshot serves the whole run: the cursor saved below and any preference change made
        // during the run do not alter the toggles this loop checks.
        val state = prefs.flow.first()
        // Success rather than retry, so WorkManager does not rerun early; the next periodic run
        // checks again.
        if (!state.masterEnabled) return Result.success()
        // Skip silently when logged out.
        if (app.container.sessionStore.getAccessToken().isNullOrBlank()) {
            return Result.success()
        }

        // A thrown exception or a null response both lead to retry with WorkManager's backoff, and
        // the stored cursor is left untouched so the retry asks for the same range again.
        val response = runCatching {
            app.container.api.service.notificationDelta(
                since = state.deltaSince,
                lat = state.lastLat,
                lng = state.lastLng,
            )
        }.getOrNull() ?: return Result.retry()

        // Saved before any notification is posted, so the next run asks only for changes after
        // this batch even if this run stops partway; a null since keeps the previous cursor.
        response.since?.let { prefs.setDeltaSince(it) }

        // Item types not matched below are skipped silently, and continue moves on to the next
        // item when that type's toggle is off.
        for (item in response.items) {
            when (item.type) {
                "favourite_updated_by_other" -> {
                    if (!state.favouriteUpdatedByOther) continue
                    // Notification ids are the mosque id's hash plus a per-type offset, e.g. hash
                    // 100 gives stale 100, updated-by-other 101, nearby 102, nudge 103, so a
                    // repeat of the same type for the same mosque replaces its earlier
                    // notification instead of stacking.
                    NotificationHelper.show(
                        applicationContext,
                        NotificationChannels.SOCIAL,
                        item.mosqueId.hashCode() + 1,
                        applicationContext.getString(R.string.notif_fav_updated_title),
                        applicationContext.getString(R.string.notif_fav_updated_body, item.name),
                    )
                }
                "favourite_stale" -> {
                    if (!state.favouriteStale) continue
                    NotificationHelper.show(
                        applicationContext,
                        NotificationChannels.FAVOURITES,
                        item.mosqueId.hashCode(),
                        applicationContext.getString(R.string.notif_fav_stale_title),
                        applicationContext.getString(R.string.notif_fav_stale_body, item.name),
                    )
                }
                "nearby_stale" -> {
                    if (!state.nearbyUpdates) continue
                    NotificationHelper.show(
                        applicationContext,
                        NotificationChannels.NEARBY,
                        item.mosqueId.hashCode() + 2,
                        applicationContext.getString(R.string.notif_nearby_stale_title),
                        applicationContext.getString(R.string.notif_nearby_stale_body, item.name),
                    )
                }
                "nudge" -> {
                    if (!state.masjidNudge) continue
                    NotificationHelper.show(
                        applicationContext,
                        NotificationChannels.NUDGE,
                        item.mosqueId.hashCode() + 3,
                        applicationContext.getString(R.string.notif_nudge_title),
                        applicationContext.getString(R.string.notif_nudge_body, item.name),
                    )
                }
            }
        }
        return Result.success()
    }

    companion object {
        /**
         * Every schedule call uses this one unique name, so they all manage a single periodic job.
         */
        private const val WORK_NAME = "mosque_sync"

        /**
         * Schedule (or reschedule) the periodic worker.
         * nearbyUpdates=true with a known location → every 2 h
         * Otherwise                                → every 6 h
         * WorkManager's 15-min minimum is respected by both values.
         */
        suspend fun schedule(context: Context, prefs: NotificationPrefs) {
            val state = prefs.flow.first()
            // Only lastLat is checked: nearby on with a saved latitude gives 2 h, nearby on with
            // no saved location gives 6 h.
            val intervalHours = if (state.nearbyUpdates && state.lastLat != null) 2L else 6L
            val request = PeriodicWorkRequestBuilder<MosqueSyncWorker>(
                intervalHours, TimeUnit.HOURS,
            ).build()
            // UPDATE changes the request of any existing job under this name instead of adding a
            // second one, so repeated calls leave one periodic job.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }
    }
}
