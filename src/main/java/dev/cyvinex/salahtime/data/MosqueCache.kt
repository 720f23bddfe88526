/*
 * Keeps map discovery snapshots of nearby mosques in private shared preferences as Gson JSON.
 * saveNearby writes each snapshot twice, once as the latest discovery entry and once under a key
 * built from the rounded map centre and prayer key, then removes the older nearby list.
 * loadForRegion reads only the per-region entry. loadSnapshot reads the latest entry, and if there
 * is none it rebuilds a snapshot from the older list.
 */
package dev.cyvinex.salahtime.data

import android.content.Context
import android.content.SharedPreferences

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

const val LOCATION_MAP_ZOOM = 16f

class MosqueCache(context: Context) {
    private val prefs = context.getSharedPreferences("mosque_cache_v3", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Truncates each coordinate to hundredths of a degree so that close centres share a key. For
     * example, 21.4225, 39.8262 with the default prayer key gives 2142_3982_current.
     */
    private fun regionKey(lat: Double, lng: Double, prayerKey: String = "current"): String =
        "${(lat * 100).toInt()}_${(lng * 100).toInt()}_$prayerKey"

    fun saveNearby(
        mosques: List<MosqueSummary>,
        center: LatLng,
        zoom: Float = LOCATION_MAP_ZOOM,
        prayerKey: String = "current",
        labelReferenceZoom: Float = zoom,
        hasCitySearch: Boolean = false,
        selectedId: String? = null,
    ) {
        val snapshot = MosqueDiscoverySnapshot(
            mosques = mosques,
            centerLat = center.latitude,
            centerLng = center.longitude,
            zoom = zoom,
            labelReferenceZoom = labelReferenceZoom,
            prayerKey = prayerKey,
            hasCitySearch = hasCitySearch,
            selectedId = selectedId,
        )
        // The region key uses the snapshot's own prayer key, so snapshots for different prayers at
        // one place do not overwrite each other.
        val key = regionKey(center.latitude, center.longitude, prayerKey)
        prefs.edit()
            .putString("discovery", gson.toJson(snapshot))
            .putString("region_$key", gson.toJson(snapshot))
            .apply()
        // Once a discovery entry exists, loadSnapshot never reads this legacy list, so it is
        // dropped here.
        prefs.edit().remove("nearby").apply()
    }

    fun loadForRegion(center: LatLng, prayerKey: String = "current"): MosqueDiscoverySnapshot? {
        val key = regionKey(center.latitude, center.longitude, prayerKey)
        val json = prefs.getString("region_$key", null) ?: return null
        // Malformed JSON returns null instead of throwing.
        return runCatching { gson.fromJson(json, MosqueDiscoverySnapshot::class.java) }.getOrNull()
    }

    fun loadSnapshot(): MosqueDiscoverySnapshot? {
        val json = prefs.getString("discovery", null)
        if (json != null) {
            return runCatching { gson.fromJson(json, MosqueDiscoverySnapshot::class.java) }.getOrNull()
        }
        // Fall back to the older plain list format stored under "nearby".
        val legacy = prefs.getString("nearby", null) ?: return null
        // Unparseable legacy JSON becomes an empty list, which the next check turns into null.
        val list = runCatching {
            gson.fromJson<List<MosqueSummary>>(legacy, MosqueSummaryListType().type)
        }.getOrDefault(emptyList())
        if (list.isEmpty()) return null
        // The legacy format stored no centre, so the first mosque's position is used with the
        // default zoom.
        return MosqueDiscoverySnapshot(
            mosques = list,
            centerLat = list.first().latitude,
            centerLng = list.first().longitude,
            zoom = LOCATION_MAP_ZOOM,
        )
    }

    /**
     * Returns an empty list when no snapshot is stored or it cannot be read.
     */
    fun loadNearby(): List<MosqueSummary> = loadSnapshot()?.mosques ?: emptyList()
}
