/*
 * Holds user account fields filled from JSON by Gson; every field is nullable, so a missing key
 * leaves null instead of failing.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class AuthUser(
  val id: String?,
  val email: String?,
  @SerializedName("displayName")
  val displayName: String?,
  @SerializedName("emailVerified")
  val emailVerified: Boolean?,
  @SerializedName("phoneLastFour")
  val phoneLastFour: String?,
  val role: String?,
  @SerializedName("isAdmin")
  val isAdmin: Boolean? = null
)
