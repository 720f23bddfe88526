/*
 * Builds and posts notifications through one shared path. show makes a tap intent that opens
 * MainActivity, while showWithActions takes the caller's tap intent and adds one action button.
 * Both get a builder from builder and hand it to post. The builder sets the small icon, the title,
 * and the body, which also appears as expanded big text, along with the tap intent and
 * auto-cancel, so every notification here is dismissed once tapped. post is the only place that
 * checks the notification permission, so callers need not check it themselves.
 */
package dev.cyvinex.salahtime.notifications

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import dev.cyvinex.salahtime.MainActivity
import dev.cyvinex.salahtime.R

/** Posts notifications on the app's channels; posts nothing when notifications are not permitted. */
object NotificationHelper {

    /** Posts [title]/[body] on [channelId]; tapping it opens MainActivity. */
    fun show(context: Context, channelId: String, notificationId: Int, title: String, body: String) {
        // NEW_TASK is needed because the context passed in may not be an Activity. CLEAR_TOP
        // brings a running MainActivity forward rather than stacking another copy above it.
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // notificationId doubles as the request code, so notifications with different ids get
        // separate PendingIntents instead of sharing one.
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        post(context, notificationId, builder(context, channelId, title, body, contentIntent))
    }

    /** Posts with [contentIntent] on tap and one action button. */
    fun showWithActions(
        context: Context,
        channelId: String,
        id: Int,
        title: String,
        body: String,
        contentIntent: PendingIntent,
        actionTitle: String,
        actionIntent: PendingIntent,
    ) {
        val builder = builder(context, channelId, title, body, contentIntent)
            .addAction(0, actionTitle, actionIntent)
        post(context, id, builder)
    }

    private fun builder(
        context: Context,
        channelId: String,
        title: String,
        body: String,
        contentIntent: PendingIntent,
    ): NotificationCompat.Builder =
        NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)

    private fun post(context: Context, id: Int, builder: NotificationCompat.Builder) {
        // From Android 13 (TIRAMISU), POST_NOTIFICATIONS is a runtime permission. Without it the
        // notification is dropped silently and the caller sees no error. Older versions skip the
        // check entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Posting again with an id that is already showing replaces that notification rather than
        // adding a second one.
        NotificationManagerCompat.from(context).notify(id, builder.build())
    }
}
