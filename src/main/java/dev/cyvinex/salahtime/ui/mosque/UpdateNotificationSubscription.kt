/*
 * Sends the requested alert on/off choice for a mosque to the server and mirrors it into
 * notifyEnabled once the request succeeds.
 */
package dev.cyvinex.salahtime.ui.mosque

import androidx.compose.runtime.MutableState

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.NotificationSubscriptionRequest
import dev.cyvinex.salahtime.data.apiMessage

/** Turns prayer alerts for the mosque on or off. */
internal suspend fun updateNotificationSubscription(
    api: ApiClient,
    mosqueId: String,
    checked: Boolean,
    notifyEnabled: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        api.service.setNotificationSubscription(
            NotificationSubscriptionRequest(mosqueId, checked),
        )
        // Set only after the request succeeds; on an exception, notifyEnabled keeps its old value
        // and only error changes.
        notifyEnabled.value = checked
    } catch (e: Exception) {
        error.value = e.apiMessage()
    }
}
