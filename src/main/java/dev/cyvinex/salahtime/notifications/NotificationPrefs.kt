/*
 * Stores the notification settings in a Preferences DataStore and exposes them as an immutable
 * NotificationPrefsState. Reads go through flow, which maps the raw keys to state and fills in
 * defaults for missing keys. Every setter goes through patch and then update, which reads the
 * current state once, applies a copy transform and writes all fields back. Besides the user's
 * toggles, the same store holds the sync cursor and last location that MosqueSyncWorker reads.
 * leadMinutes and isSalahEnabled only interpret a given snapshot and never touch storage.
 */
package dev.cyvinex.salahtime.notifications

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate hands back the same DataStore instance for this file name each time it is
 * read.
 */
private val Context.notificationDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "salahtime_notifications",
)

/**
 * Persisted preferences for local + push notifications, backed by DataStore.
 */
class NotificationPrefs(private val context: Context) {

    // Missing keys fall back to defaults: master, the salah toggles and both favourite toggles
    // default on, while nearby and nudge default off. Lead times are stored as strings, so a
    // missing or non-numeric value such as "abc" becomes 10. Location, timezone and cursor stay
    // null when absent.
    val flow: Flow<NotificationPrefsState> = context.notificationDataStore.data.map { p ->
        NotificationPrefsState(
            masterEnabled = p[Keys.master] ?: true,
            salahAll = p[Keys.salahAll] ?: true,
            salahFajr = p[Keys.salahFajr] ?: true,
            salahDhuhr = p[Keys.salahDhuhr] ?: true,
            salahAsr = p[Keys.salahAsr] ?: true,
            salahMaghrib = p[Keys.salahMaghrib] ?: true,
            salahIsha = p[Keys.salahIsha] ?: true,
            nearbyUpdates = p[Keys.nearby] ?: false,
            favouriteStale = p[Keys.favStale] ?: true,
            favouriteUpdatedByOther = p[Keys.favOther] ?: true,
            masjidNudge = p[Keys.nudge] ?: false,
            lastLat = p[Keys.lat],
            lastLng = p[Keys.lng],
            lastTimezone = p[Keys.tz],
            deltaSince = p[Keys.deltaSince],
            salahLeadFajr = (p[Keys.leadFajr] ?: "10").toIntOrNull() ?: 10,
            salahLeadDhuhr = (p[Keys.leadDhuhr] ?: "10").toIntOrNull() ?: 10,
            salahLeadAsr = (p[Keys.leadAsr] ?: "10").toIntOrNull() ?: 10,
            salahLeadMaghrib = (p[Keys.leadMaghrib] ?: "10").toIntOrNull() ?: 10,
            salahLeadIsha = (p[Keys.leadIsha] ?: "10").toIntOrNull() ?: 10,
        )
    }

    /**
     * Allowed lead times: 5, 10, 15, 30 minutes. Input is clamped to 5..30 and any
     * unsupported value falls back to 10.
     */
    suspend fun setSalahLead(prayer: String, minutes: Int) = patch { s ->
        val allowed = listOf(5, 10, 15, 30)
        // Examples: 45 is clamped to 30 and kept, 3 becomes 5, and 20 or 7 are within range but
        // not allowed, so they become 10.
        val chosen = minutes.coerceIn(5, 30).let { v ->
            if (v in allowed) v else 10
        }
        // An unrecognised prayer returns the state unchanged, but update still rewrites every key.
        when (prayer) {
            "fajr" -> s.copy(salahLeadFajr = chosen)
            "dhuhr" -> s.copy(salahLeadDhuhr = chosen)
            "asr" -> s.copy(salahLeadAsr = chosen)
            "maghrib" -> s.copy(salahLeadMaghrib = chosen)
            "isha" -> s.copy(salahLeadIsha = chosen)
            else -> s
        }
    }

    // Stored strings can hold any integer, so the value is checked against the allowed set again:
    // a stored "12" reads back as 10, and an unknown prayer also gives 10.
    fun leadMinutes(state: NotificationPrefsState, prayer: String): Int = when (prayer) {
        "fajr" -> state.salahLeadFajr
        "dhuhr" -> state.salahLeadDhuhr
        "asr" -> state.salahLeadAsr
        "maghrib" -> state.salahLeadMaghrib
        "isha" -> state.salahLeadIsha
        else -> 10
    }.let { if (it in listOf(5, 10, 15, 30)) it else 10 }

    // The transform sees the state read before the edit starts, not the value inside the edit
    // transaction.
    suspend fun update(transform: (NotificationPrefsState) -> NotificationPrefsState) {
        val current = flow.first()
        val next = transform(current)
        // Every field is written, so any setter also stores the current defaults as keys; for
        // example, setMaster(false) on a fresh install also writes nearby=false and
        // lead_fajr="10".
        context.notificationDataStore.edit { p ->
            p[Keys.master] = next.masterEnabled
            p[Keys.salahAll] = next.salahAll
            p[Keys.salahFajr] = next.salahFajr
            p[Keys.salahDhuhr] = next.salahDhuhr
            p[Keys.salahAsr] = next.salahAsr
            p[Keys.salahMaghrib] = next.salahMaghrib
            p[Keys.salahIsha] = next.salahIsha
            p[Keys.nearby] = next.nearbyUpdates
            p[Keys.favStale] = next.favouriteStale
            p[Keys.favOther] = next.favouriteUpdatedByOther
            p[Keys.nudge] = next.masjidNudge
            // Nullable fields are removed when null, so flow reads them back as null rather than
            // as a stale value.
            if (next.lastLat != null) p[Keys.lat] = next.lastLat else p.remove(Keys.lat)
            if (next.lastLng != null) p[Keys.lng] = next.lastLng else p.remove(Keys.lng)
            if (next.lastTimezone != null) p[Keys.tz] = next.lastTimezone else p.remove(Keys.tz)
            if (next.deltaSince != null) p[Keys.deltaSince] = next.deltaSince else p.remove(Keys.deltaSince)
            p[Keys.leadFajr] = next.salahLeadFajr.toString()
            p[Keys.leadDhuhr] = next.salahLeadDhuhr.toString()
            p[Keys.leadAsr] = next.salahLeadAsr.toString()
            p[Keys.leadMaghrib] = next.salahLeadMaghrib.toString()
            p[Keys.leadIsha] = next.salahLeadIsha.toString()
        }
    }

    suspend fun setMaster(enabled: Boolean) = patch { it.copy(masterEnabled = enabled) }
    // Setting every prayer together means re-enabling all of them discards the earlier per-prayer
    // choices.
    suspend fun setSalahAll(enabled: Boolean) = patch {
        it.copy(
            salahAll = enabled,
            salahFajr = enabled,
            salahDhuhr = enabled,
            salahAsr = enabled,
            salahMaghrib = enabled,
            salahIsha = enabled,
        )
    }

    // Per-prayer toggles leave salahAll as it is.
    suspend fun setSalahPrayer(prayer: String, enabled: Boolean) = patch { s ->
        when (prayer) {
            "fajr" -> s.copy(salahFajr = enabled)
            "dhuhr" -> s.copy(salahDhuhr = enabled)
            "asr" -> s.copy(salahAsr = enabled)
            "maghrib" -> s.copy(salahMaghrib = enabled)
            "isha" -> s.copy(salahIsha = enabled)
            else -> s
        }
    }

    suspend fun setNearby(enabled: Boolean) = patch { it.copy(nearbyUpdates = enabled) }
    suspend fun setFavouriteStale(enabled: Boolean) = patch { it.copy(favouriteStale = enabled) }
    suspend fun setFavouriteOther(enabled: Boolean) = patch { it.copy(favouriteUpdatedByOther = enabled) }
    suspend fun setNudge(enabled: Boolean) = patch { it.copy(masjidNudge = enabled) }
    // Latitude, longitude and timezone are written together in one edit.
    suspend fun saveLocation(lat: Double, lng: Double, timezone: String) = patch {
        it.copy(lastLat = lat, lastLng = lng, lastTimezone = timezone)
    }
    // The worker passes this token back unchanged as the since parameter of the next delta
    // request.
    suspend fun setDeltaSince(token: String) = patch { it.copy(deltaSince = token) }

    private suspend fun patch(block: (NotificationPrefsState) -> NotificationPrefsState) = update(block)

    // Master and salahAll must both be on: with salahAll off and salahFajr on, "fajr" still
    // returns false, and an unknown prayer gives false.
    fun isSalahEnabled(state: NotificationPrefsState, prayer: String): Boolean {
        if (!state.masterEnabled) return false
        if (!state.salahAll) return false
        return when (prayer) {
            "fajr" -> state.salahFajr
            "dhuhr" -> state.salahDhuhr
            "asr" -> state.salahAsr
            "maghrib" -> state.salahMaghrib
            "isha" -> state.salahIsha
            else -> false
        }
    }

    // These names are the keys on disk; renaming one orphans the stored value, and the read then
    // falls back to the default.
    private object Keys {
        val master = booleanPreferencesKey("master_enabled")
        val salahAll = booleanPreferencesKey("salah_all")
        val salahFajr = booleanPreferencesKey("salah_fajr")
        val salahDhuhr = booleanPreferencesKey("salah_dhuhr")
        val salahAsr = booleanPreferencesKey("salah_asr")
        val salahMaghrib = booleanPreferencesKey("salah_maghrib")
        val salahIsha = booleanPreferencesKey("salah_isha")
        val nearby = booleanPreferencesKey("nearby_updates")
        val favStale = booleanPreferencesKey("fav_stale")
        val favOther = booleanPreferencesKey("fav_updated_other")
        val nudge = booleanPreferencesKey("masjid_nudge")
        val lat = doublePreferencesKey("last_lat")
        val lng = doublePreferencesKey("last_lng")
        val tz = stringPreferencesKey("last_tz")
        val deltaSince = stringPreferencesKey("delta_since")
        val leadFajr = stringPreferencesKey("lead_fajr")
        val leadDhuhr = stringPreferencesKey("lead_dhuhr")
        val leadAsr = stringPreferencesKey("lead_asr")
        val leadMaghrib = stringPreferencesKey("lead_maghrib")
        val leadIsha = stringPreferencesKey("lead_isha")
    }
}
