package dev.cyvinex.salahtime.data

import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.BuildConfig
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(private val sessionStore: SessionStore) {
    private val authInterceptor = Interceptor { chain ->
        val token = sessionStore.getAccessToken()
        // A null or blank token sends the request unchanged, without an Authorization header.
        val request = if (!token.isNullOrBlank()) {
            chain.request().newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        chain.proceed(request)
    }

    /**
     * The 60-second call timeout caps the whole exchange, so a slow read can still be cut off
     * before its own 45 seconds run out.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(authInterceptor)
        .addInterceptor(HttpLoggingInterceptor().apply {
            // BASIC logs only request and response lines, so bearer tokens and bodies stay out of
            // the log.
            level = HttpLoggingInterceptor.Level.BASIC
        })
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL)
        .client(http)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * All interceptors above run on every call made through this service.
     */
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
