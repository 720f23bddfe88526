package dev.cyvinex.salahtime.maps

import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.MosqueSummary
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * zoom and referenceZoom are built equal by both factory functions in this package.
 */
data class LevelOneView(
    val center: LatLng,
    val zoom: Float,
    val referenceZoom: Float,
    val radiusM: Double,
)

private const val MIN_ZOOM = 10f
private const val MAX_ZOOM = 21f

/** Search radius in meters. */
const val SEARCH_RADIUS_M = 500.0

/** Default viewport size (px) used to estimate zoom. */
private const val DEFAULT_VIEWPORT_PX = 280.0

/**
 * 15% padding keeps the farthest fitted mosque off the edge of the radius.
 */
private const val FIT_PADDING = 1.15

/** Click radius around a map dot, in meters. */
const val DOT_CLICK_RADIUS_M = 500.0

/** Upper bound for the level-one radius, in meters. */
const val LEVEL_ONE_MAX_RADIUS_M = 500.0

/** Number of nearest mosques the level-one radius is fitted to. */
const val LEVEL_ONE_MIN_MOSQUES = 3

/**
 * Distance from [center] to the farthest of the nearest [LEVEL_ONE_MIN_MOSQUES] mosques,
 * with padding, capped at [LEVEL_ONE_MAX_RADIUS_M].
 */
fun levelOneLabelRadiusM(
    center: LatLng,
    mosques: List<MosqueSummary>,
): Double {
    val fitted = radiusToFitNearestMosques(center, mosques, LEVEL_ONE_MIN_MOSQUES)
    return minOf(fitted, LEVEL_ONE_MAX_RADIUS_M)
}

/** Haversine distance in meters between two map points. */
fun distanceMeters(a: LatLng, b: LatLng): Double =
    haversineMeters(a.latitude, a.longitude, b.latitude, b.longitude)

/**
 * Whether [mosque] lies within the level-one radius around [anchor].
 */
fun mosqueWithinLevelOne(
    anchor: LatLng,
    mosque: MosqueSummary,
    mosques: List<MosqueSummary>,
): Boolean {
    // The radius depends on the whole list, so the same mosque can fall inside or outside as the
    // list changes.
    val radius = levelOneLabelRadiusM(anchor, mosques)
    return haversineMeters(
        anchor.latitude,
        anchor.longitude,
        mosque.latitude,
        mosque.longitude,
    ) <= radius
}

/**
 * Great-circle distance in meters (haversine formula).
 */
private fun haversineMeters(
    lat1: Double,
    lng1: Double,
    lat2: Double,
    lng2: Double,
): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLng / 2) * sin(dLng / 2)
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return 6_371_000.0 * c
}

fun radiusToFitNearestMosques(
    center: LatLng,
    mosques: List<MosqueSummary>,
    n: Int = LEVEL_ONE_MIN_MOSQUES,
): Double {
    // With no mosques the full 500 m radius is used instead of the 50 m floor.
    if (mosques.isEmpty()) return LEVEL_ONE_MAX_RADIUS_M
    val sorted = mosques.sortedBy { haversineMeters(center.latitude, center.longitude, it.latitude, it.longitude) }
    // Fewer than n mosques is allowed; the farthest of those present is used.
    val mosqueCount = minOf(n, sorted.size)
    var farthest = 0.0
    for (i in 0 until mosqueCount) {
        val m = sorted[i]
        val d = haversineMeters(center.latitude, center.longitude, m.latitude, m.longitude)
        if (d > farthest) farthest = d
    }
    // The 50 m floor stops one very close mosque from collapsing the radius; e.g. farthest 300 m
    // gives 345 m.
    return maxOf(50.0, farthest * FIT_PADDING)
}

/**
 * Convert a ground radius (meters) to a Google Maps zoom level so that
 * [radiusM] fits into 0.35 × [viewportPx] pixels:
 *   ground_m = viewport_px * mpp(lat, zoom)
 * Solving for zoom.
 */
fun zoomForRadiusMeters(lat: Double, radiusM: Double, viewportPx: Double = DEFAULT_VIEWPORT_PX): Float {
    // The radius is fitted into 35% of the viewport, leaving margin around the circle.
    val effectiveViewport = viewportPx * 0.35
    val cosLat = cos(Math.toRadians(lat))
    // 156543.03392 m/px is the zoom-0 ground resolution at the equator; each zoom level halves it.
    // Example: lat 0, radius 500, viewport 280 gives log2(156543 × 98 / 500) ≈ 14.9.
    val z = log2(156_543.03392 * cosLat * effectiveViewport / maxOf(radiusM, 50.0))
    // Small radii and high latitudes can push z past 21; large ones below 10, hence the clamp.
    return z.toFloat().coerceIn(MIN_ZOOM, MAX_ZOOM)
}

/** Initial camera: fit the nearest mosques, capped at [LEVEL_ONE_MAX_RADIUS_M]. */
fun computeDynamicLevelOne(center: LatLng, mosques: List<MosqueSummary>): LevelOneView {
    // The cap keeps the camera from zooming out past the 500 m search area when nearby mosques are
    // sparse.
    val radiusM = minOf(radiusToFitNearestMosques(center, mosques), LEVEL_ONE_MAX_RADIUS_M)
    val z = zoomForRadiusMeters(center.latitude, radiusM)
    return LevelOneView(center = center, zoom = z, referenceZoom = z, radiusM = radiusM)
}

/** Camera view for a fixed ground radius. */
fun computeFixedRadiusView(center: LatLng, radiusM: Double = LEVEL_ONE_MAX_RADIUS_M): LevelOneView {
    val z = zoomForRadiusMeters(center.latitude, radiusM)
    return LevelOneView(center, z, z, radiusM)
}

fun nearestMosqueTo(center: LatLng, mosques: List<MosqueSummary>): MosqueSummary? {
    if (mosques.isEmpty()) return null
    return mosques.minByOrNull { haversineMeters(center.latitude, center.longitude, it.latitude, it.longitude) }
}
