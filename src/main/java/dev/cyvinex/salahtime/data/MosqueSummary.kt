/*
 * Describes one mosque as read from JSON through Gson, with its location, distance, marker text
 * and lines, freshness flags and prayer names.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

/**
 * The SerializedName keys equal the property names, so a renamed property keeps its JSON key.
 * timeForPrayer matches names exactly, takes the first matching line, and gives null when
 * markerLines is null.
 */
data class MosqueSummary(
    val id: String,
    val name: String,
    val address: String? = null,
    val latitude: Double,
    val longitude: Double,
    @SerializedName("distanceMeters")
    val distanceMeters: Double = 0.0,
    @SerializedName("markerLabel")
    val markerLabel: String? = null,
    @SerializedName("markerLines")
    val markerLines: List<MarkerLineDto>? = null,
    @SerializedName("freshnessStatus")
    val freshnessStatus: String? = null,
    @SerializedName("needsUpdate")
    val needsUpdate: Boolean? = null,
    @SerializedName("anyPrayerNeedsUpdate")
    val anyPrayerNeedsUpdate: Boolean? = null,
    @SerializedName("activePrayer")
    val activePrayer: String? = null,
    @SerializedName("currentPrayer")
    val currentPrayer: String? = null,
    @SerializedName("nextPrayer")
    val nextPrayer: String? = null,
    val source: String? = null,
) {
    /** The time of the marker line for [prayer], if there is one. */
    fun timeForPrayer(prayer: String): String? =
        markerLines?.firstOrNull { it.prayer == prayer }?.time
}
