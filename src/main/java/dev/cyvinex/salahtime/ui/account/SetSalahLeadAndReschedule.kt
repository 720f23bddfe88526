package dev.cyvinex.salahtime.ui.account

import dev.cyvinex.salahtime.notifications.NotificationPrefs

/** Persist the reminder lead time for one prayer, then reschedule. */
suspend fun setSalahLeadAndReschedule(
    prefs: NotificationPrefs,
    prayer: String,
    minutes: Int,
    reschedule: () -> Unit,
) {
    // The lead is saved first so the caller-supplied reschedule callback sees the new minutes.
    prefs.setSalahLead(prayer, minutes)
    reschedule()
}
