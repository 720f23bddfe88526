/*
 * Holds the access tier and radius limit of a nearby result.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class NearbyAccess(
    val tier: String? = null,
    @SerializedName("radiusLimitM")
    val radiusLimitM: Int? = null,
)
