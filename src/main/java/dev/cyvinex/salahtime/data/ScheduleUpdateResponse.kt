/*
 * Models the JSON reply to a schedule update, read with Gson; every field defaults to null, so any
 * key the server omits stays null.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class ScheduleUpdateResponse(
    val success: Boolean? = null,
    @SerializedName("appliedLive") val appliedLive: Boolean? = null,
    @SerializedName("heldForModerator") val heldForModerator: Boolean? = null,
    @SerializedName("needsReason") val needsReason: Boolean? = null,
    val message: String? = null,
    val error: String? = null,
    val blessing: String? = null,
)
