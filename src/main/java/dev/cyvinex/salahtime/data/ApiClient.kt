/*
 * Builds the Retrofit service for the app's API and adds helpers that read its results. An OkHttp
 * interceptor reads the token from SessionStore on each request, so a new or cleared token applies
 * to the next call without rebuilding the client. Extensions on MosqueSummary turn a summary into
 * display lines and a prayer key. Throwable.apiMessage turns a failure into text, preferring the
 * server's JSON error.
 */
package dev.cyvinex.salahtime.data

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import dev.cyvinex.salahtime.BuildConfig
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(private val sessionStore: SessionStore) {
    /**
     * A null or blank token sends the request unchanged, without an Authorization header.
     */
    private val authInterceptor = Interceptor { chain ->
        val token = sessionStore.getAccessToken()
        val request = if (!token.isNullOrBlank()) {
            chain.request().newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        chain.proceed(request)
    }

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(authInterceptor)
        .addInterceptor(HttpLoggingInterceptor().apply {
            // BASIC logs only request and response lines, not headers or bodies, so the Bearer
            // token is not printed.
            level = HttpLoggingInterceptor.Level.BASIC
        })
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL)
        .client(http)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val service: SalahtimeApi = retrofit.create(SalahtimeApi::class.java)

    /**
     * Sends a start and jamaat time for one prayer. Without a known position the payload falls
     * back to LocationHelper.WORLD_CENTER, as the other schedule calls do.
     */
    suspend fun submitPrayerTimeUpdate(
        mosqueId: String,
        prayer: String,
        startTime: String,
        jamaatTime: String,
        location: LatLng?,
    ): ScheduleUpdateResponse = service.updateSchedule(
        mosqueId,
        ScheduleUpdateRequest(
            prayer = prayer,
            jamaahTime = jamaatTime,
            adhanTime = startTime,
            location = LocationHelper.payloadFrom(location ?: LocationHelper.WORLD_CENTER),
        ),
    )
}

/** Collects up to [limit] distinct, non-blank display lines for a mosque. */
fun MosqueSummary.prayerDisplayLines(
    limit: Int = 2,
    /** When true, current/next prayer and the name are left out. */
    singlePrayerOnly: Boolean = false,
): List<String> {
    // push trims each value and drops empty ones, values past the limit, and repeats. For example,
    // with limit 2 and marker lines ("Fajr", "05:10") and ("Asr", no time), the result is "Fajr ·
    // 05:10" and "Asr", and currentPrayer is ignored because the list is full.
    val out = mutableListOf<String>()
    fun push(value: String?) {
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) return
        if (out.size >= limit) return
        if (text in out) return
        out.add(text)
    }

    // A line without a label is skipped even if it has a time.
    markerLines?.forEach { line ->
        val label = line.label?.takeIf { it.isNotBlank() } ?: return@forEach
        val time = line.time?.takeIf { it.isNotBlank() }
        push(listOfNotNull(label, time).joinToString(" · "))
    }
    if (!singlePrayerOnly) {
        push(currentPrayer)
        push(nextPrayer)
    }

    // The marker label and the name are used only when nothing above produced a line.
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
    return labelToPrayerKey(currentPrayer) ?: labelToPrayerKey(nextPrayer) ?: "fajr"
}

private fun labelToPrayerKey(line: String?): String? {
    // Only the text before " · " counts, so "Maghrib · 18:02" becomes "maghrib"; any label
    // starting with "jum" maps to "jummah", and unknown labels give null, which leads the caller
    // to "fajr".
    val lower = line?.substringBefore(" · ")?.trim()?.lowercase() ?: return null
    if (lower.startsWith("jum")) return "jummah"
    return lower.takeIf { it in listOf("fajr", "dhuhr", "asr", "maghrib", "isha") }
}

fun Throwable.apiMessage(): String {
    if (this !is HttpException) return message ?: "Request failed"
    // Reading the error body consumes it, and runCatching turns a read failure into null.
    val body = runCatching { response()?.errorBody()?.string() }.getOrNull()
    if (!body.isNullOrBlank()) {
        // A body that is not JSON fails to parse and falls through; "error" wins over "message".
        val parsed = runCatching { Gson().fromJson(body, ApiErrorBody::class.java) }.getOrNull()
        val extracted = parsed?.error ?: parsed?.message
        if (!extracted.isNullOrBlank()) return extracted
    }
    // Next comes the HTTP reason phrase, or else the status code, as in "Request failed (404)".
    return message()?.ifBlank { null } ?: "Request failed (${code()})"
}
