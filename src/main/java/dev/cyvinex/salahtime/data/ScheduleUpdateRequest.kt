/*
 * Body for a schedule change; prayer, jamaahTime and location are required, adhanTime, notes and
 * reason optional.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class ScheduleUpdateRequest(
    val prayer: String,
    @SerializedName("jamaahTime") val jamaahTime: String,
    @SerializedName("adhanTime") val adhanTime: String? = null,
    val notes: String? = null,
    val reason: String? = null,
    val location: LocationPayload,
)
