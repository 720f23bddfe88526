/*
 * Keeps a snooze deadline in private shared preferences so update notices can be held back for six
 * hours. snooze stores the current time plus that window, isSnoozed compares the deadline with the
 * clock, and clearSnooze deletes it.
 */
package dev.cyvinex.salahtime.updates

import android.content.Context

object AppUpdatePrefs {
    private const val PREFS = "app_update"
    private const val SNOOZE_UNTIL = "snooze_until"
    private const val SNOOZE_MS = 6 * 60 * 60 * 1000L // 6 hours

    fun snooze(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(SNOOZE_UNTIL, System.currentTimeMillis() + SNOOZE_MS)
            .apply()
    }

    fun isSnoozed(context: Context): Boolean {
        val until = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(SNOOZE_UNTIL, 0L)
        // When nothing is stored, the default 0 is in the past, so this reads as not snoozed.
        return until > System.currentTimeMillis()
    }

    fun clearSnooze(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(SNOOZE_UNTIL)
            .apply()
    }
}
