package dev.cyvinex.salahtime.maps

import com.google.android.gms.maps.model.LatLng

/**
 * zoom and referenceZoom are built equal by both factory functions in this package.
 */
data class LevelOneView(
    val center: LatLng,
    val zoom: Float,
    val referenceZoom: Float,
    val radiusM: Double,
)
