/*
 * Describes a token-auth reply: access token, method, user, verification fields and messages, all
 * null when absent.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

/**
 * SerializedName fixes these JSON keys, so renaming a property won't change its key.
 */
data class TokenAuthResponse(
    @SerializedName("accessToken") val accessToken: String? = null,
    @SerializedName("authMethod") val authMethod: String? = null,
    val user: AuthUser? = null,
    val message: String? = null,
    val error: String? = null,
    val success: Boolean? = null,
    @SerializedName("verifyAddress") val verifyAddress: String? = null,
    @SerializedName("verifyToken") val verifyToken: String? = null,
    @SerializedName("emailVerified") val emailVerified: Boolean? = null,
    val greeting: String? = null,
)
