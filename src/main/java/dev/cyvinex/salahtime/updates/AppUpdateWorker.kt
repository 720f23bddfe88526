/*
 * Runs as periodic background work that checks for an app update and, when one is found, posts a
 * notification with two targets: tapping it opens a releases page and its action button opens the
 * APK link. A snoozed state, a failed check or a null result all end the run successfully with no
 * notification. schedule registers the work under one unique name, so repeated calls update the
 * same job instead of adding another.
 */
package dev.cyvinex.salahtime.updates

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.SalahtimeApp
import dev.cyvinex.salahtime.notifications.NotificationChannels
import dev.cyvinex.salahtime.notifications.NotificationHelper
import java.util.concurrent.TimeUnit

class AppUpdateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Returning success rather than retry means a snoozed run just waits for the next period.
        if (AppUpdatePrefs.isSnoozed(applicationContext)) return Result.success()

        // The cast requires the application object to be SalahtimeApp; any other class would throw
        // ClassCastException.
        val app = applicationContext as SalahtimeApp
        // A failed check is treated the same as "no update available".
        val update = runCatching {
            AppUpdateChecker.check(app.container.api.service)
        }.getOrNull() ?: return Result.success()

        val releasesUrl = "https://dev.prayer-app.example/".trimEnd('/') +
            "/get-app?app=3.1.1-playtesting"
        val releasesIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse(releasesUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

        val downloadIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse(update.apkUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        // Different request codes keep the two PendingIntents apart, and FLAG_UPDATE_CURRENT lets
        // a later run replace the stored intent with a newer APK link.
        val downloadPi =
            PendingIntent.getActivity(
                applicationContext,
                NOTIFICATION_ID,
                downloadIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val releasesPi =
            PendingIntent.getActivity(
                applicationContext,
                NOTIFICATION_ID + 1,
                releasesIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Tapping the notification opens the releases page; the action downloads the APK.
        NotificationHelper.showWithActions(
            context = applicationContext,
            channelId = NotificationChannels.APP_UPDATES,
            id = NOTIFICATION_ID,
            title = applicationContext.getString(R.string.notif_app_update_title, update.version),
            body = update.message,
            contentIntent = releasesPi,
            actionTitle = applicationContext.getString(R.string.notif_app_update_action),
            actionIntent = downloadPi,
        )
        return Result.success()
    }

    companion object {
        /**
         * Also serves as the notification id, so a newer notice replaces the previous one instead
         * of stacking beside it.
         */
        const val NOTIFICATION_ID = 9001
        private const val WORK_NAME = "app_update_check"

        fun schedule(context: Context) {
            val request =
                PeriodicWorkRequestBuilder<AppUpdateWorker>(6, TimeUnit.HOURS).build()
            // With the UPDATE policy, an already scheduled job keeps its place in the cycle and
            // only takes the new request's settings, so calling schedule on every start does not
            // restart the six-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }
    }
}
