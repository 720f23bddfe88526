package dev.cyvinex.salahtime.data

/** Response wrapper for the notification delta feed. */
data class NotificationDeltaResponse(
    val since: String? = null,
    val items: List<NotificationDeltaItem> = emptyList(),
)
