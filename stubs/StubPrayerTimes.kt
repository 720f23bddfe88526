// Stand-in for the API server's prayer-time calculation: adhan times for a day and place, computed
// with the Adhan library (com.batoulapps.adhan), and which prayer is current at a moment.
package stubs

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object StubPrayerTimes {
    /** The five daily prayers, in order. */
    val DAILY = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")

    /** Prayers a mosque can hold a jama'ah time for. */
    val HELD = DAILY + "jummah"

    val LABELS = mapOf(
        "fajr" to "Fajr",
        "sunrise" to "Sunrise",
        "dhuhr" to "Dhuhr",
        "asr" to "Asr",
        "maghrib" to "Maghrib",
        "isha" to "Isha",
        "jummah" to "Jum'ah",
    )

    private val HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /** One day's adhan times at a place, in the place's zone (keys: fajr, sunrise, dhuhr, asr, maghrib, isha). */
    class Day(val date: LocalDate, val zone: ZoneId, val times: Map<String, ZonedDateTime>) {
        fun hhmm(prayer: String): String? = times[if (prayer == "jummah") "dhuhr" else prayer]?.format(HHMM)
        val isFriday: Boolean get() = date.dayOfWeek == DayOfWeek.FRIDAY
    }

    fun day(lat: Double, lng: Double, date: LocalDate, zone: ZoneId): Day {
        // The Moonsighting Committee method: the common choice for the UK, and sound at high latitudes.
        val params = CalculationMethod.MOON_SIGHTING_COMMITTEE.parameters
        val pt = PrayerTimes(Coordinates(lat, lng), DateComponents(date.year, date.monthValue, date.dayOfMonth), params)
        val times = linkedMapOf(
            "fajr" to pt.fajr.toInstant().atZone(zone),
            "sunrise" to pt.sunrise.toInstant().atZone(zone),
            "dhuhr" to pt.dhuhr.toInstant().atZone(zone),
            "asr" to pt.asr.toInstant().atZone(zone),
            "maghrib" to pt.maghrib.toInstant().atZone(zone),
            "isha" to pt.isha.toInstant().atZone(zone),
        )
        return Day(date, zone, times)
    }

    fun today(lat: Double, lng: Double, zone: ZoneId, now: Instant): Day =
        day(lat, lng, now.atZone(zone).toLocalDate(), zone)

    /**
     * The prayer whose time it is at [now]: from its adhan until the next one. Before fajr the
     * coming fajr counts, and between sunrise and dhuhr the coming dhuhr.
     */
    fun currentKey(day: Day, now: Instant): String {
        val t = day.times
        return when {
            now.isBefore(t.getValue("sunrise").toInstant()) -> "fajr"
            now.isBefore(t.getValue("asr").toInstant()) -> "dhuhr"
            now.isBefore(t.getValue("maghrib").toInstant()) -> "asr"
            now.isBefore(t.getValue("isha").toInstant()) -> "maghrib"
            else -> "isha"
        }
    }

    /** The daily prayer after [key] (isha is followed by fajr; jummah by asr). */
    fun nextKey(key: String): String {
        val k = if (key == "jummah") "dhuhr" else key
        val i = DAILY.indexOf(k)
        return DAILY[(i + 1) % DAILY.size]
    }

    fun label(key: String): String = LABELS[key] ?: key.replaceFirstChar { it.uppercase() }
}
