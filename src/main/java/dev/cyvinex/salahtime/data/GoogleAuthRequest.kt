/*
 * Carries a Google ID token under the JSON key idToken.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class GoogleAuthRequest(
    @SerializedName("idToken") val idToken: String,
)
