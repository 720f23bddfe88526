/*
 * Request body pairing a mosque id with an on/off flag for that mosque's notifications.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class NotificationSubscriptionRequest(
    @SerializedName("mosqueId") val mosqueId: String,
    val enabled: Boolean
)
