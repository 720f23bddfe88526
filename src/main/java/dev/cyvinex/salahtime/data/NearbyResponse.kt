/*
 * Wraps a nearby-mosques reply: the mosques, their count, access limits, an error text and places
 * quota state.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class NearbyResponse(
    val mosques: List<MosqueSummary> = emptyList(),
    val count: Int? = null,
    val access: NearbyAccess? = null,
    val error: String? = null,
    @SerializedName("placesQuota")
    val placesQuota: PlacesQuota? = null,
    @SerializedName("placesExhausted")
    val placesExhausted: Boolean? = null,
)
