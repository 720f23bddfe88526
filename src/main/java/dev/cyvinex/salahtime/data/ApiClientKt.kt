@file:JvmName("ApiClientKt")

package dev.cyvinex.salahtime.data

import com.google.gson.Gson

import retrofit2.HttpException

/** Collects up to [limit] distinct, non-blank display lines for a mosque. */
fun MosqueSummary.prayerDisplayLines(
    limit: Int = 2,
    /** When true, current/next prayer and the name are left out. */
    singlePrayerOnly: Boolean = false,
): List<String> {
    val out = mutableListOf<String>()
    fun push(value: String?) {
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) return
        // Once limit lines are held, later candidates are dropped, so marker lines take precedence
        // over current and next prayer.
        if (out.size >= limit) return
        if (text in out) return
        out.add(text)
    }

    markerLines?.forEach { line ->
        val label = line.label?.takeIf { it.isNotBlank() } ?: return@forEach
        val time = line.time?.takeIf { it.isNotBlank() }
        push(listOfNotNull(label, time).joinToString(" · "))
    }
    if (!singlePrayerOnly) {
        push(currentPrayer)
        push(nextPrayer)
    }

    // Marker label and name are only fallbacks, used when nothing else produced a line.
    if (out.isEmpty()) {
        push(markerLabel)
        if (!singlePrayerOnly) push(name)
    }
    return out
}

// Order: active prayer, a line needing update, any line with a prayer, then current/next labels.
fun MosqueSummary.preferredUpdatePrayer(): String {
    activePrayer?.takeIf { it.isNotBlank() }?.let { return it }
    val lines = markerLines.orEmpty()
    lines.firstOrNull { it.needsUpdate == true && !it.prayer.isNullOrBlank() }?.prayer?.let { return it }
    lines.firstOrNull { !it.prayer.isNullOrBlank() }?.prayer?.let { return it }
    // With no usable line this always returns a key, falling back to "fajr".
    return labelToPrayerKey(currentPrayer) ?: labelToPrayerKey(nextPrayer) ?: "fajr"
}

private fun labelToPrayerKey(line: String?): String? {
    // Only the text before " · " counts, so "Asr · 15:30" maps to "asr".
    val lower = line?.substringBefore(" · ")?.trim()?.lowercase() ?: return null
    // Any label starting with "jum" maps to "jummah".
    if (lower.startsWith("jum")) return "jummah"
    return lower.takeIf { it in listOf("fajr", "dhuhr", "asr", "maghrib", "isha") }
}

fun Throwable.apiMessage(): String {
    if (this !is HttpException) return message ?: "Request failed"
    // Reading or parsing the error body never throws; either failure falls back to the HTTP
    // message.
    val body = runCatching { response()?.errorBody()?.string() }.getOrNull()
    if (!body.isNullOrBlank()) {
        val parsed = runCatching { Gson().fromJson(body, ApiErrorBody::class.java) }.getOrNull()
        val extracted = parsed?.error ?: parsed?.message
        if (!extracted.isNullOrBlank()) return extracted
    }
    return message()?.ifBlank { null } ?: "Request failed (${code()})"
}
