/*
 * Holds three nullable configuration strings, and @SerializedName pins each JSON key to its
 * current name even if a property is renamed.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class PublicConfig(
    @SerializedName("googleMapsApiKey") val googleMapsApiKey: String?,
    @SerializedName("googleMapsAndroidApiKey") val googleMapsAndroidApiKey: String?,
    @SerializedName("googleClientId") val googleClientId: String?,
)
