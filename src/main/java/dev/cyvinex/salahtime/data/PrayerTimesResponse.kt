/*
 * Carries a date, a timezone and a list of time rows, and each property has a default value.
 */
package dev.cyvinex.salahtime.data

data class PrayerTimesResponse(
    val date: String? = null,
    val timezone: String? = null,
    val times: List<PrayerTimeApiRow> = emptyList(),
)
