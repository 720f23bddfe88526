package dev.cyvinex.salahtime.rules

import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.MosqueSummary
import dev.cyvinex.salahtime.maps.computeDynamicLevelOne
import dev.cyvinex.salahtime.maps.distanceMeters
import dev.cyvinex.salahtime.maps.levelOneLabelRadiusM
import dev.cyvinex.salahtime.maps.mosqueWithinLevelOne
import dev.cyvinex.salahtime.maps.nearestMosqueTo
import dev.cyvinex.salahtime.maps.zoomForRadiusMeters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The level-one radius/zoom rules (maps/LevelOneView.kt) and the home list's distance order (ui/home/HomeScreen.kt). */
class MapDistanceRulesTest {
    private val center = LatLng(0.0, 0.0)

    /** A mosque [m] metres north of [from] (1 m of latitude = 1 / 111,195 degrees). */
    private fun north(id: String, m: Double, from: LatLng = center) =
        MosqueSummary(id = id, name = id, latitude = from.latitude + m / 111_194.93, longitude = from.longitude)

    @Test
    fun levelOneRadius_fitsNearestThreeWithPadding_floorAndCap() {
        // With no mosques the radius is the 500 m cap.
        assertEquals(500.0, levelOneLabelRadiusM(center, emptyList()), 0.0)
        // The 4th and 5th mosques don't widen the radius: farthest of the nearest three (200 m) × 1.15.
        val five = listOf(north("e", 450.0), north("a", 100.0), north("d", 400.0), north("b", 150.0), north("c", 200.0))
        // 200 × 1.15 = 230 m. Input order does not matter, since the nearest three are picked by
        // distance.
        assertEquals(230.0, levelOneLabelRadiusM(center, five), 0.5)
        // 10 m × 1.15 = 11.5 m is raised to the 50 m floor.
        assertEquals(50.0, levelOneLabelRadiusM(center, listOf(north("a", 10.0))), 0.0)
        // 3,000 m × 1.15 = 3,450 m is cut to the 500 m cap.
        assertEquals(500.0, levelOneLabelRadiusM(center, listOf(north("a", 3_000.0))), 0.0)
        // five[4] is "c" at 200 m, inside 230 m. five[0] is "e" at 450 m, outside it.
        assertTrue(mosqueWithinLevelOne(center, five[4], five))
        assertFalse(mosqueWithinLevelOne(center, five[0], five))
        // Checks north()'s metres-per-degree factor against distanceMeters over 1 km.
        assertEquals(1_000.0, distanceMeters(center, LatLng(north("x", 1_000.0).latitude, 0.0)), 0.5)
        assertEquals("a", nearestMosqueTo(center, five)?.id)
        assertNull(nearestMosqueTo(center, emptyList()))
    }

    @Test
    fun zoom_forRadius_isClampedAndViewUsesCappedRadius() {
        // lat 0, 500 m, 280 px: log2(156543 × 98 / 500) ≈ 14.9.
        assertEquals(14.905f, zoomForRadiusMeters(0.0, 500.0), 0.01f)
        // A 1 m radius across 100,000 px would zoom far past 21, so it is held at 21.
        assertEquals(21f, zoomForRadiusMeters(0.0, 1.0, viewportPx = 100_000.0), 0f)
        // 1,000 km would need a zoom below 10, so it is held at 10.
        assertEquals(10f, zoomForRadiusMeters(0.0, 1_000_000.0), 0f)
        // 5,000 m × 1.15 = 5,750 m before the cap, so the view uses 500 m and the zoom for 500 m.
        val view = computeDynamicLevelOne(center, listOf(north("far", 5_000.0)))
        assertEquals(500.0, view.radiusM, 0.0)
        assertEquals(zoomForRadiusMeters(0.0, 500.0), view.zoom, 0f)
        assertEquals(view.zoom, view.referenceZoom, 0f)
    }

    @Suppress("UNCHECKED_CAST")
    private fun withDistances(list: List<MosqueSummary>, user: LatLng?, mapCenter: LatLng): List<MosqueSummary> {
        // Private in HomeScreen.kt; called as the home list's loaders call it.
        val fn = Class.forName("dev.cyvinex.salahtime.ui.home.HomeScreenKt").getDeclaredMethod(
            "withDistancesFromUser", List::class.java, LatLng::class.java, LatLng::class.java,
        )
        // The function is private, so reflection must lift access before invoking it.
        fn.isAccessible = true
        return fn.invoke(null, list, user, mapCenter) as List<MosqueSummary>
    }

    @Test
    fun homeList_sortsByUserDistance_orHidesDistancesWhenUserUnknownOrFar() {
        // Map center at 0 m; user 1 km north. Mosques at 100 m (near the center) and 900 m (near the user).
        val user = LatLng(north("u", 1_000.0).latitude, 0.0)
        val list = listOf(north("nearCenter", 100.0), north("nearUser", 900.0))
        val fromUser = withDistances(list, user, center)
        assertEquals(listOf("nearUser", "nearCenter"), fromUser.map { it.id })
        // Measured from the user 1 km north: 1,000 − 900 = 100 m and 1,000 − 100 = 900 m.
        assertEquals(listOf(100.0, 900.0), fromUser.map { Math.round(it.distanceMeters).toDouble() })

        val reversed = list.reversed()
        // Reversed input shows the order comes from the map center, not from the list as given.
        val unknownUser = withDistances(reversed, null, center)
        assertEquals(listOf("nearCenter", "nearUser"), unknownUser.map { it.id })
        // With no user, distances stay at 0.0 and are not shown.
        assertTrue(unknownUser.all { it.distanceMeters == 0.0 })

        // A user 600 km from the map center: distances hidden, order from the map center.
        val farUser = withDistances(reversed, LatLng(north("u", 600_000.0).latitude, 0.0), center)
        assertEquals(listOf("nearCenter", "nearUser"), farUser.map { it.id })
        assertTrue(farUser.all { it.distanceMeters == 0.0 })
    }
}
