/*
 * Holds a saved view of mosque discovery: the listed mosques, map center and zoom, the chosen
 * prayer key, whether a city search was made, and the selected mosque.
 */
package dev.cyvinex.salahtime.data

/**
 * labelReferenceZoom falls back to whatever zoom was passed, and savedAt is set to the
 * construction time in milliseconds.
 */
data class MosqueDiscoverySnapshot(
    val mosques: List<MosqueSummary>,
    val centerLat: Double,
    val centerLng: Double,
    val zoom: Float = LOCATION_MAP_ZOOM,
    val labelReferenceZoom: Float = zoom,
    val prayerKey: String = "current",
    val hasCitySearch: Boolean = false,
    val selectedId: String? = null,
    val savedAt: Long = System.currentTimeMillis(),
)
