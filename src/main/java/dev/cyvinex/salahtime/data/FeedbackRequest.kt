/*
 * Feedback payload: only the message is required; mosque ID, diagnostics and preferred contact are
 * optional and null by default.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class FeedbackRequest(
    val message: String,
    @SerializedName("mosqueId") val mosqueId: String? = null,
    val diagnostics: Map<String, Any>? = null,
    @SerializedName("preferredContact") val preferredContact: Map<String, String>? = null,
)
