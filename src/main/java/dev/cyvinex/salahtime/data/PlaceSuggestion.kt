/*
 * Place search suggestion with four fields, each nullable and defaulting to null, so entries
 * missing some of them still build.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class PlaceSuggestion(
    @SerializedName("placeId") val placeId: String? = null,
    val description: String? = null,
    @SerializedName("mainText") val mainText: String? = null,
    @SerializedName("secondaryText") val secondaryText: String? = null
)
