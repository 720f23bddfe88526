/*
 * Wraps a single optional hint string, which is null by default.
 */
package dev.cyvinex.salahtime.data

data class PrayerWindowHint(
    val hint: String? = null,
)
