/*
 * Checks MosqueCache, which keeps discovery snapshots in the "mosque_cache_v3" preferences. It
 * holds the latest snapshot overall plus one per two-decimal region and prayer key, and reads an
 * older bare "nearby" list as a fallback. The tests write the raw "nearby" and "discovery" keys
 * through the same preferences file to build legacy and corrupt states, so those key names must
 * match the ones the cache uses.
 */
package dev.cyvinex.salahtime.rules

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import dev.cyvinex.salahtime.data.MosqueCache
import dev.cyvinex.salahtime.data.MosqueSummary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The discovery snapshots the home screen restores from (data/MosqueCache.kt). */
@RunWith(RobolectricTestRunner::class)
class MosqueCacheRulesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val store = app.getSharedPreferences("mosque_cache_v3", Context.MODE_PRIVATE)
    /**
     * Built on the same application context as store, so raw writes through store are what the
     * cache reads.
     */
    private val cache = MosqueCache(app)
    private fun mosque(id: String, lat: Double, lng: Double) = MosqueSummary(id = id, name = id, latitude = lat, longitude = lng)

    @Test
    fun snapshots_latestOverall_andOnePerRegionAndPrayer() {
        // The London save carries zoom 15, prayer "asr" and a selected id; the Birmingham save
        // leaves them to saveNearby's defaults.
        cache.saveNearby(listOf(mosque("ldn", 51.5178, -0.0652)), LatLng(51.5195, -0.0597), zoom = 15f, prayerKey = "asr", selectedId = "ldn")
        cache.saveNearby(listOf(mosque("bhm", 52.4627, -1.8695)), LatLng(52.4862, -1.8904))
        // loadNearby gives only the most recent save, Birmingham, not a merge of both saves.
        assertEquals(listOf("bhm"), cache.loadNearby().map { it.id })
        // Same two-decimal bucket, same prayer: the London snapshot as saved.
        val ldn = cache.loadForRegion(LatLng(51.5199, -0.0591), "asr")!!
        assertEquals(listOf("ldn"), ldn.mosques.map { it.id })
        assertEquals(15f, ldn.labelReferenceZoom, 0f)
        assertEquals("ldn", ldn.selectedId)
        // Same coordinates but prayer "current" misses, so the prayer key is part of what
        // identifies a regional snapshot.
        assertNull(cache.loadForRegion(LatLng(51.5195, -0.0597), "current"))
        // 51.5295 falls in the 51.53 bucket while the London save is in 51.52, so this lookup
        // misses.
        assertNull(cache.loadForRegion(LatLng(51.5295, -0.0597), "asr"))
    }

    @Test
    fun legacyList_isAFallbackUntilASnapshotIsSaved_andBadJsonIsAMiss() {
        // The legacy form is a bare JSON array of MosqueSummary under "nearby", with no centre or
        // zoom.
        store.edit().putString("nearby", Gson().toJson(listOf(mosque("a", 51.5, -0.05), mosque("b", 51.6, -0.06)))).commit()
        val legacy = cache.loadSnapshot()!!
        assertEquals(listOf("a", "b"), legacy.mosques.map { it.id })
        assertEquals(51.5, legacy.centerLat, 0.0)
        // The fallback centres on the first mosque (latitude 51.5) and uses zoom 16.
        assertEquals(16f, legacy.zoom, 0f)
        cache.saveNearby(listOf(mosque("c", 51.5, -0.05)), LatLng(51.5, -0.05))
        // Once any snapshot has been saved, removing "discovery" leaves loadSnapshot with nothing,
        // so the legacy list is no longer consulted.
        store.edit().remove("discovery").commit()
        assertNull(cache.loadSnapshot())
        // A malformed "discovery" value reads as a miss (null) rather than throwing.
        store.edit().putString("discovery", "{not json").commit()
        assertNull(cache.loadSnapshot())
    }
}
