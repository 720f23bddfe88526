/*
 * Checks pure text rules on MosqueSummary and Throwable. prayerDisplayLines builds the lines shown
 * on a card or marker, and preferredUpdatePrayer picks the prayer an update opens on. apiMessage
 * turns a failure into the text a screen shows. The mosque helper fills only the fields these
 * rules read and leaves the rest null.
 */
package dev.cyvinex.salahtime.rules

import dev.cyvinex.salahtime.data.MarkerLineDto
import dev.cyvinex.salahtime.data.MosqueSummary
import dev.cyvinex.salahtime.data.apiMessage
import dev.cyvinex.salahtime.data.preferredUpdatePrayer
import dev.cyvinex.salahtime.data.prayerDisplayLines
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** The card/marker text rules and the error text the screens show (data/ApiClient.kt). */
class MosqueLineRulesTest {
    private fun mosque(
        lines: List<MarkerLineDto>? = null,
        current: String? = null,
        next: String? = null,
        markerLabel: String? = null,
        active: String? = null,
    ) = MosqueSummary(
        id = "m", name = "Masjid", latitude = 0.0, longitude = 0.0, markerLines = lines,
        currentPrayer = current, nextPrayer = next, markerLabel = markerLabel, activePrayer = active,
    )

    @Test
    fun displayLines_markerLinesFirstDistinctAndLimited_fallbacksOnlyWhenEmpty() {
        // The blank " " label is dropped, the second "Asr 14:00" line is dropped as a repeat, and
        // "Jum'ah" has no time so it shows alone.
        val m = mosque(
            lines = listOf(
                MarkerLineDto(label = "Asr", time = "14:00"),
                MarkerLineDto(label = " ", time = "15:00"),
                MarkerLineDto(label = "Asr", time = "14:00"),
                MarkerLineDto(label = "Jum'ah"),
            ),
            current = "Dhuhr",
        )
        // Two lines by default, so current "Dhuhr" is cut; with limit 3 it fills the third slot
        // after the marker lines.
        assertEquals(listOf("Asr · 14:00", "Jum'ah"), m.prayerDisplayLines())
        assertEquals(listOf("Asr · 14:00", "Jum'ah", "Dhuhr"), m.prayerDisplayLines(limit = 3))
        val plain = mosque(current = "Dhuhr", next = "Asr", markerLabel = "Label")
        // With no marker lines, the current and then the next prayer are used, and the marker
        // label is never reached.
        assertEquals(listOf("Dhuhr", "Asr"), plain.prayerDisplayLines())
        // Current/next and the name are left out for a single prayer; the marker label is the fallback.
        assertEquals(listOf("Label"), plain.prayerDisplayLines(singlePrayerOnly = true))
        // With no lines, prayers or marker label set, the mosque name is the last fallback.
        assertEquals(listOf("Masjid"), mosque().prayerDisplayLines())
    }

    @Test
    fun preferredUpdatePrayer_followsItsOrder() {
        val lines = listOf(
            MarkerLineDto(label = "Fajr", prayer = "fajr"),
            MarkerLineDto(label = "Isha", prayer = "isha", needsUpdate = true),
        )
        // An active prayer wins over a line flagged needsUpdate, even though "maghrib" appears in
        // no line.
        assertEquals("maghrib", mosque(lines = lines, active = "maghrib").preferredUpdatePrayer())
        // Without an active prayer, the needsUpdate line picks "isha" although "fajr" comes first.
        assertEquals("isha", mosque(lines = lines).preferredUpdatePrayer())
        // With no flagged line, the first line's prayer key beats the current prayer text.
        assertEquals("fajr", mosque(lines = lines.take(1), current = "Asr").preferredUpdatePrayer())
        // Current text is reduced to a lowercase key with the time dropped: "Asr · 15:30" gives
        // "asr".
        assertEquals("asr", mosque(current = "Asr · 15:30").preferredUpdatePrayer())
        // "Sunrise" yields no key here, so the next prayer is tried, and "Jumu'ah" maps to
        // "jummah".
        assertEquals("jummah", mosque(current = "Sunrise", next = "Jumu'ah").preferredUpdatePrayer())
        // When neither current nor next gives a key, the result is "fajr".
        assertEquals("fajr", mosque(current = "Sunrise").preferredUpdatePrayer())
    }

    @Test
    fun apiMessage_prefersServerErrorThenMessageThenHttpStatus() {
        fun http(body: String) = HttpException(Response.error<Any>(422, body.toResponseBody()))
        // A JSON body's "error" field is preferred over its "message".
        assertEquals("Too far away", http("""{"error":"Too far away","message":"ignored"}""").apiMessage())
        assertEquals("Bad time", http("""{"message":"Bad time"}""").apiMessage())
        // A non-JSON body falls back to the HTTP response's status message, which Response.error
        // sets to "Response.error()".
        assertEquals("Response.error()", http("<html>oops</html>").apiMessage())
        assertEquals("offline", RuntimeException("offline").apiMessage())
        // A throwable without a message gets the fixed text "Request failed".
        assertEquals("Request failed", RuntimeException().apiMessage())
    }
}
