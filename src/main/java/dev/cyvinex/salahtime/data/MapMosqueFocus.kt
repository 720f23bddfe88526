package dev.cyvinex.salahtime.data

/** Open the map on a specific mosque. */
data class MapMosqueFocus(
    val mosqueId: String,
    val lat: Double,
    val lng: Double,
)
