package dev.cyvinex.salahtime.data

/** One entry in the notification delta feed. */
data class NotificationDeltaItem(
    val type: String,
    val mosqueId: String,
    val name: String,
    val distanceMeters: Int? = null,
    val updatedAt: String? = null,
    val reason: String? = null,
)
