/*
 * Holds one prayer's adhan, jamaah and khutbah times as nullable strings read from JSON.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class SavedPrayerTimeRow(
    @SerializedName("adhanTime") val adhanTime: String? = null,
    @SerializedName("jamaahTime") val jamaahTime: String? = null,
    @SerializedName("khutbahTime") val khutbahTime: String? = null,
)
