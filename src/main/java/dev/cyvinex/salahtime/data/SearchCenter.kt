/*
 * Coordinates and an optional label, nested in SearchResponse as its search centre.
 */
package dev.cyvinex.salahtime.data

data class SearchCenter(
    val lat: Double,
    val lng: Double,
    val label: String? = null,
)
