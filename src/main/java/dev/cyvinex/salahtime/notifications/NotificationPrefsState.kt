/*
 * Holds one immutable snapshot of notification settings: a master switch, an all-salah toggle and
 * one toggle per prayer, other notification categories, the last saved location and timezone,
 * per-prayer lead minutes and a stored delta token. Every field has a default.
 */
package dev.cyvinex.salahtime.notifications

/**
 * Toggles default on except nearbyUpdates and masjidNudge, and every lead time defaults to 10
 * minutes.
 */
data class NotificationPrefsState(
    val masterEnabled: Boolean = true,
    val salahAll: Boolean = true,
    val salahFajr: Boolean = true,
    val salahDhuhr: Boolean = true,
    val salahAsr: Boolean = true,
    val salahMaghrib: Boolean = true,
    val salahIsha: Boolean = true,
    val nearbyUpdates: Boolean = false,
    val favouriteStale: Boolean = true,
    val favouriteUpdatedByOther: Boolean = true,
    val masjidNudge: Boolean = false,
    /** Last saved location. */
    val lastLat: Double? = null,
    val lastLng: Double? = null,
    val lastTimezone: String? = null,
    /** Notify N minutes before each prayer. */
    val salahLeadFajr: Int = 10,
    val salahLeadDhuhr: Int = 10,
    val salahLeadAsr: Int = 10,
    val salahLeadMaghrib: Int = 10,
    val salahLeadIsha: Int = 10,
    /** Token stored by [NotificationPrefs.setDeltaSince]. */
    val deltaSince: String? = null,
)
