package dev.cyvinex.salahtime.data

import android.content.Context

/** Holds the Maps API key: the baked one first, then the one the server's public config gives. */
object MapsKeyBootstrap {
    private const val PREFS = "salahtime_maps"
    private const val KEY = "maps_api_key"

    /**
     * Volatile so a key set by apply on one thread is seen by resolveCachedKey on another.
     */
    @Volatile
    private var key: String = ""

    /** The key held in memory, or "". */
    fun resolveCachedKey(): String = key

    /**
     * Updates memory at once. SharedPreferences.apply writes to disk in the background.
     */
    fun apply(context: Context, key: String) {
        this.key = key
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, key)
            .apply()
    }

    /** The key from the public config, or "" on any failure; never throws. */
    suspend fun resolveQuick(api: ApiClient): String = runCatching {
        val config = api.service.publicConfig()
        (config.googleMapsAndroidApiKey ?: config.googleMapsApiKey).orEmpty().trim()
    }.getOrDefault("")
}
