/*
 * Request body holding a single mosque id, serialized under JSON key mosqueId.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class FavoriteRequest(
  @SerializedName("mosqueId")
  val mosqueId: String
)
