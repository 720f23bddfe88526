/*
 * Holds one optional place name string, which is null by default.
 */
package dev.cyvinex.salahtime.data

data class ReverseGeocodeResponse(
    val placeName: String? = null,
)
