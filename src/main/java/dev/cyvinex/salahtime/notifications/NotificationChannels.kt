/*
 * Defines the channel ids the app posts notifications under and registers one system channel for
 * each id. MosqueSyncWorker posts on NEARBY, FAVOURITES, SOCIAL and NUDGE. On Android 8 and later
 * a notification posted to a channel that was never created is not shown, so ensureAll has to run
 * before any posting.
 */
package dev.cyvinex.salahtime.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import dev.cyvinex.salahtime.R

object NotificationChannels {
    /**
     * These strings are persistent system channel ids: renaming one creates a new channel and
     * leaves the old one, with the user's settings for it, in the system settings.
     */
    const val SALAH = "salah_times"
    const val NEARBY = "nearby_mosques"
    const val FAVOURITES = "favourite_mosques"
    const val SOCIAL = "community_updates"
    const val NUDGE = "masjid_nudge"
    const val APP_UPDATES = "app_updates"

    /** Creates all Android notification channels. Safe to call multiple times. */
    fun ensureAll(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Re-creating an existing id does not override an importance the user has changed; it only
        // refreshes the name.
        nm.createNotificationChannel(
            NotificationChannel(SALAH,   context.getString(R.string.notif_channel_salah),       NotificationManager.IMPORTANCE_HIGH),
        )
        nm.createNotificationChannel(
            NotificationChannel(NEARBY,  context.getString(R.string.notif_channel_nearby),      NotificationManager.IMPORTANCE_DEFAULT),
        )
        nm.createNotificationChannel(
            NotificationChannel(FAVOURITES, context.getString(R.string.notif_channel_favourites), NotificationManager.IMPORTANCE_DEFAULT),
        )
        nm.createNotificationChannel(
            NotificationChannel(SOCIAL,  context.getString(R.string.notif_channel_social),       NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Low importance posts the nudge without sound or a heads-up, unlike the high-importance
        // salah and app-update channels.
        nm.createNotificationChannel(
            NotificationChannel(NUDGE,   context.getString(R.string.notif_channel_nudge),        NotificationManager.IMPORTANCE_LOW),
        )
        nm.createNotificationChannel(
            NotificationChannel(APP_UPDATES, context.getString(R.string.notif_channel_app_updates), NotificationManager.IMPORTANCE_HIGH),
        )
    }
}
