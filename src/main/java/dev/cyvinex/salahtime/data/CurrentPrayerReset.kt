/*
 * Holds optional prayer, label, range and reset-label strings, each defaulting to null.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class CurrentPrayerReset(
  val prayer: String? = null,
  val label: String? = null,
  val range: String? = null,
  @SerializedName("resetLabel")
  val resetLabel: String? = null
)
