/*
 * Request body for confirming a schedule, one prayer or all, with optional location.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class ScheduleConfirmRequest(
    val prayer: String? = null,
    @SerializedName("confirmAll") val confirmAll: Boolean? = null,
    val location: LocationPayload? = null,
)
