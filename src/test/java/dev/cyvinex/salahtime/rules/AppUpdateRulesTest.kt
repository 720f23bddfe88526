/*
 * Checks two update rules under Robolectric. AppUpdateChecker.toUpdateInfo turns a served
 * AppVersionInfo into update info only when its version code is above 365. It resolves the APK
 * path against a dev or prod base and replaces a blank message with default text. AppUpdatePrefs
 * keeps a snooze as an epoch-millis deadline, which the snooze test reads and rewrites directly
 * under "snooze_until" in the "app_update" preferences.
 */
package dev.cyvinex.salahtime.rules

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.cyvinex.salahtime.data.AppVersionInfo
import dev.cyvinex.salahtime.updates.AppUpdateChecker
import dev.cyvinex.salahtime.updates.AppUpdatePrefs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** When a served version is an update, where it downloads from, and the banner's snooze (updates/). */
@RunWith(RobolectricTestRunner::class)
class AppUpdateRulesTest {
    @Test
    fun onlyAVersionCodeAbove365IsAnUpdate() {
        // Code 365 equals the threshold rather than exceeding it, so no update is offered; the
        // next line shows a null code also yields null.
        assertNull(AppUpdateChecker.toUpdateInfo(AppVersionInfo("3.1.1", 365, "a.apk", "latest")))
        assertNull(AppUpdateChecker.toUpdateInfo(AppVersionInfo("3.1.1", null, "a.apk")))
        // The path "/downloads/a.apk" is joined to the dev base without a doubled slash, and the
        // blank " " message is replaced by the default text.
        val dev = AppUpdateChecker.toUpdateInfo(AppVersionInfo("3.2.0", 366, "/downloads/a.apk", " "))!!
        assertEquals("3.2.0", dev.version)
        assertEquals("https://dev.prayer-app.example/downloads/a.apk", dev.apkUrl)
        assertEquals("A new version of Salahtime is available.", dev.message)
        // With prodApkBase set, the bare name "a.apk" gets the prod base plus a separating slash,
        // and the non-blank message "New" is kept as served.
        val prod = AppUpdateChecker.toUpdateInfo(AppVersionInfo("3.2.0", 366, "a.apk", "New"), prodApkBase = true)!!
        assertEquals("https://prod.prayer-app.example/a.apk", prod.apkUrl)
        assertEquals("New", prod.message)
    }

    @Test
    fun snooze_lastsSixHours_thenLapses_andCanBeCleared() {
        val app: Context = ApplicationProvider.getApplicationContext()
        val stored = app.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        assertFalse(AppUpdatePrefs.isSnoozed(app))
        // Taken just before snooze, so the deadline should be before + 6 h; the 5,000 ms tolerance
        // absorbs the time the call itself takes.
        val before = System.currentTimeMillis()
        AppUpdatePrefs.snooze(app)
        assertTrue(AppUpdatePrefs.isSnoozed(app))
        val until = stored.getLong("snooze_until", 0L)
        assertEquals((before + Duration.ofHours(6).toMillis()).toDouble(), until.toDouble(), 5_000.0)
        // A deadline one millisecond in the past stands in for six elapsed hours; commit() writes
        // synchronously, so the next isSnoozed call sees it.
        stored.edit().putLong("snooze_until", System.currentTimeMillis() - 1).commit()
        assertFalse(AppUpdatePrefs.isSnoozed(app))
        AppUpdatePrefs.snooze(app)
        // Snoozing again first shows that clearSnooze ends a live snooze, not only one that has
        // already lapsed.
        AppUpdatePrefs.clearSnooze(app)
        assertFalse(AppUpdatePrefs.isSnoozed(app))
    }
}
