/*
 * One display row for a prayer: its name, label, and adhan, display and jamaah times as strings,
 * plus optional current and needs-update flags.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class PrayerRow(
    val prayer: String? = null,
    val label: String? = null,
    @SerializedName("adhanTime") val adhanTime: String? = null,
    @SerializedName("displayTime") val displayTime: String? = null,
    @SerializedName("jamaahTime") val jamaahTime: String? = null,
    @SerializedName("isCurrent") val isCurrent: Boolean? = null,
    @SerializedName("needsUpdate") val needsUpdate: Boolean? = null
)
