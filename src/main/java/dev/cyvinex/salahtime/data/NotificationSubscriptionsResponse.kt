/*
 * Holds a list of mosque ids, which is empty when none are supplied.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class NotificationSubscriptionsResponse(
    @SerializedName("mosqueIds") val mosqueIds: List<String> = emptyList()
)
