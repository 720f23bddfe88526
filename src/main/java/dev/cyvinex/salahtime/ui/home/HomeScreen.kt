package dev.cyvinex.salahtime.ui.home

import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.MosqueSummary
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Distances are hidden when the user's location is farther than this from the map center. */
private const val HIDE_DISTANCE_BEYOND_M = 500000.0

private fun haversineM(a: LatLng, b: LatLng): Double {
    // Mean Earth radius in meters, so one degree of latitude comes to about 111,195 m.
    val r = 6371000.0
    val dLat = Math.toRadians(b.latitude - a.latitude)
    val dLng = Math.toRadians(b.longitude - a.longitude)
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLng / 2).pow(2)
    return 2 * r * atan2(sqrt(h), sqrt(1 - h))
}

/**
 * Sets each mosque's distance from the user and sorts by it. When the user is unknown or far
 * from the map center, distances are set to 0 and the list is sorted by distance from the map center.
 */
private fun List<MosqueSummary>.withDistancesFromUser(userLocation: LatLng?, mapCenter: LatLng): List<MosqueSummary> {
    // An empty list is returned as is, without computing any distance.
    if (isEmpty()) return this
    val origin = userLocation ?: mapCenter
    // Distances are hidden when there is no user location or the user is over 500 km from the map
    // center.
    val hideDistance = userLocation == null ||
        haversineM(origin, mapCenter) > HIDE_DISTANCE_BEYOND_M
    return map { m ->
        val d = if (hideDistance) 0.0 else haversineM(origin, LatLng(m.latitude, m.longitude))
        // Hidden distances are stored as 0, so the sort below cannot use distanceMeters then and
        // measures from the map center instead.
        m.copy(distanceMeters = d)
    }.sortedBy { m ->
        if (hideDistance) haversineM(mapCenter, LatLng(m.latitude, m.longitude)) else m.distanceMeters
    }
}

private const val GUEST_RADIUS_M = 5_000.0

private const val VIEWPORT_LIST_PAGE = 20

private val PRAYER_CHIPS = listOf(
    SalahChip("fajr", "Fajr", "fajr"),
    SalahChip("dhuhr", "Dhuhr", "dhuhr"),
    SalahChip("asr", "Asr", "asr"),
    SalahChip("maghrib", "Maghrib", "maghrib"),
    SalahChip("isha", "Isha", "isha"),
    SalahChip("jummah", "Jum'ah", "jummah"),
)
