/*
 * Builds the app-wide objects once from the application context and exposes two observable states:
 * whether maps can be shown, and the latest update found. The session store is created before the
 * API client because the client is built from it. mapsReady starts from the cached key and can
 * only move to true. appUpdate is set by refreshAppUpdate, emptied by clearAppUpdate, and stays
 * null while updates are snoozed or a check fails.
 */
package dev.cyvinex.salahtime

import android.content.Context
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MapsKeyBootstrap
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import dev.cyvinex.salahtime.updates.AppUpdateChecker
import dev.cyvinex.salahtime.updates.AppUpdatePrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Lightweight DI container. */
class AppContainer(context: Context) {
    /**
     * Holding the application context rather than the one passed in keeps these long-lived objects
     * from retaining an activity.
     */
    val appContext: Context = context.applicationContext
    val sessionStore = SessionStore(appContext)
    val api = ApiClient(sessionStore)
    val notificationPrefs = NotificationPrefs(appContext)

    /**
     * Starts true only when a usable key is already cached; [markMapsReady] sets it once a key
     * resolved later has been applied.
     */
    private val _mapsReady = MutableStateFlow(MapsKeyBootstrap.resolveCachedKey().isNotBlank())
    val mapsReady: StateFlow<Boolean> = _mapsReady.asStateFlow()

    /**
     * Never resets the flow to false, so once maps are ready they stay ready for the life of this
     * container.
     */
    fun markMapsReady() {
        _mapsReady.value = true
    }

    private val _appUpdate = MutableStateFlow<AppUpdateChecker.UpdateInfo?>(null)
    val appUpdate: StateFlow<AppUpdateChecker.UpdateInfo?> = _appUpdate.asStateFlow()

    suspend fun refreshAppUpdate() {
        if (AppUpdatePrefs.isSnoozed(appContext)) {
            _appUpdate.value = null
            return
        }
        // Any exception thrown by the check is caught by runCatching and becomes null, so
        // observers see no update instead of a crash.
        _appUpdate.value = runCatching { AppUpdateChecker.check(api.service) }.getOrNull()
    }

    fun clearAppUpdate() {
        _appUpdate.value = null
    }
}
