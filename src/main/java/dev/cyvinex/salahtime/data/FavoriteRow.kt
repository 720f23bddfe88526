/*
 * Holds one favourite mosque as mapped by Gson: only ID and name are required, while coordinates
 * and status fields are optional.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

/**
 * Nullable fields default to null, so an absent flag stays distinct from false.
 */
data class FavoriteRow(
    @SerializedName("mosqueId") val mosqueId: String,
    val name: String,
    val latitude: Double? = null,
    val longitude: Double? = null,

    @SerializedName("currentPrayer") val currentPrayer: String? = null,
    @SerializedName("nextPrayer") val nextPrayer: String? = null,
    @SerializedName("needsUpdate") val needsUpdate: Boolean? = null,
    @SerializedName("anyPrayerNeedsUpdate") val anyPrayerNeedsUpdate: Boolean? = null,
    @SerializedName("freshnessStatus") val freshnessStatus: String? = null,
    @SerializedName("notificationsEnabled") val notificationsEnabled: Boolean? = null,
)
