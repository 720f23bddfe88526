package dev.cyvinex.salahtime.ui.account

import dev.cyvinex.salahtime.notifications.NotificationPrefs

/** Toggle handler for a per-prayer salah notification setting. Persists the
 *  new value first, then runs [reschedule]. */
suspend fun setPrayerEnabled(
    prefs: NotificationPrefs,
    prayer: String,
    enabled: Boolean,
    reschedule: () -> Unit,
) {
    prefs.setSalahPrayer(prayer, enabled)
    // Runs only after setSalahPrayer returns, so the reschedule sees the new value; if persisting
    // throws, nothing is rescheduled.
    reschedule()
}
