/*
 * Builds a FeedbackRequest from the form state and posts it with busy held true throughout. The
 * trimmed message goes out with base64 screenshots packed under diagnostics and an optional
 * preferred contact. Success resets the form and sets info.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FeedbackRequest
import dev.cyvinex.salahtime.data.MeResponse

private suspend fun submitFeedback(
    api: ApiClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    feedback: MutableState<String>,
    feedbackContactMethod: MutableState<String>,
    feedbackContactValue: MutableState<String>,
    feedbackScreenshots: MutableState<List<String>>,
    me: MutableState<MeResponse?>,
    info: MutableState<String?>,
) {
    busy.value = true
    error.value = null
    try {
        val method = feedbackContactMethod.value
        // Both branches trim the input and turn blank into null. A null contactValue leaves
        // preferredContact out, which also happens for "none" or any other method.
        val contactValue = when (method) {
            // An empty e-mail field falls back to the signed-in user's address.
            "email" -> feedbackContactValue.value.trim().ifBlank { me.value?.user?.email ?: "" }.ifBlank { null }
            "whatsapp" -> feedbackContactValue.value.trim().ifBlank { null }
            else -> null
        }
        val shots = feedbackScreenshots.value
        val attachments =
            if (shots.isEmpty()) {
                null
            } else {
                // Each base64 string becomes one entry tagged with its list position and a fixed
                // JPEG mime type, e.g. three shots get indexes 0, 1 and 2.
                mapOf(
                    "screenshots" to
                        shots.mapIndexed { i, b64 ->
                            mapOf("index" to i, "mime" to "image/jpeg", "base64" to b64)
                        },
                )
            }
        api.service.feedback(
            FeedbackRequest(
                message = feedback.value.trim(),
                diagnostics = attachments,
                preferredContact =
                    contactValue?.let {
                        mapOf(
                            "method" to method,
                            "value" to it,
                        )
                    },
            ),
        )
        info.value = "Feedback sent — staff see it in the notification bell."
        // The draft fields reset only after the request succeeds, so a failure keeps the typed
        // text and screenshots for another try.
        feedback.value = ""
        feedbackScreenshots.value = emptyList()
        feedbackContactMethod.value = "none"
        feedbackContactValue.value = ""
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
