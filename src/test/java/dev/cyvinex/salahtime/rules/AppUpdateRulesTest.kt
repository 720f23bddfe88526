package dev.cyvinex.salahtime.rules

import android.content.Context
import android.os.Looper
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
import org.robolectric.Shadows.shadowOf

/** When a served version is an update, where it downloads from, and the banner's snooze (updates/). */
@RunWith(RobolectricTestRunner::class)
class AppUpdateRulesTest {
    @Test
    fun onlyAVersionCodeAbove365IsAnUpdate() {
        assertNull(AppUpdateChecker.toUpdateInfo(AppVersionInfo("3.1.1", 365, "a.apk", "latest")))
        assertNull(AppUpdateChecker.toUpdateInfo(AppVersionInfo("3.1.1", null, "a.apk")))
        val dev = AppUpdateChecker.toUpdateInfo(AppVersionInfo("3.2.0", 366, "/downloads/a.apk", " "))!!
        assertEquals("3.2.0", dev.version)
        assertEquals("https://dev.prayer-app.example/downloads/a.apk", dev.apkUrl)
        assertEquals("A new version of Salahtime is available.", dev.message)
        val prod = AppUpdateChecker.toUpdateInfo(AppVersionInfo("3.2.0", 366, "a.apk", "New"), prodApkBase = true)!!
        assertEquals("https://prod.prayer-app.example/a.apk", prod.apkUrl)
        assertEquals("New", prod.message)
    }

    @Test
    fun snooze_lastsSixHours_andCanBeCleared() {
        val app: Context = ApplicationProvider.getApplicationContext()
        val looper = shadowOf(Looper.getMainLooper())
        assertFalse(AppUpdatePrefs.isSnoozed(app))
        AppUpdatePrefs.snooze(app)
        looper.idleFor(Duration.ofHours(6).minusMinutes(1))
        assertTrue(AppUpdatePrefs.isSnoozed(app))
        looper.idleFor(Duration.ofMinutes(2))
        assertFalse(AppUpdatePrefs.isSnoozed(app))
        AppUpdatePrefs.snooze(app)
        AppUpdatePrefs.clearSnooze(app)
        assertFalse(AppUpdatePrefs.isSnoozed(app))
    }
}
