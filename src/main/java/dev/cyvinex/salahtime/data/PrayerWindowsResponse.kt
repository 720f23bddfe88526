/*
 * Holds hints and string markers keyed by string, week start and end strings, and saved time rows
 * keyed by string, all nullable and defaulting to null.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class PrayerWindowsResponse(
    val windows: Map<String, PrayerWindowHint>? = null,
    val markers: Map<String, String>? = null,
    val weekStart: String? = null,
    val weekEnd: String? = null,
    @SerializedName("savedTimes")
    val savedTimes: Map<String, SavedPrayerTimeRow>? = null,
)
