/*
 * Payload with one required flag that turns notifications on or off.
 */
package dev.cyvinex.salahtime.data

data class FavouriteNotificationsRequest(
    val enabled: Boolean
)
