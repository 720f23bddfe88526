/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, from which Retrofit generates the
 * client that the data layer calls. Every method is a suspend function, so it must run in a
 * coroutine and either returns the decoded body or throws on failure. The endpoints cover
 * prayer-time and mosque lookups, place search, sign-in and account flows, favourites,
 * notification settings, tester enrolment, submissions and schedule changes. Paths have no leading
 * slash, so they resolve against the base URL including its path.
 */
package dev.cyvinex.salahtime.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface SalahtimeApi {

    /**
     * Retrofit omits a null query value, so tz is sent only when the caller supplies one.
     */
    @GET("api/prayer/current")
    suspend fun currentPrayer(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("tz") tz: String? = null,
    ): CurrentPrayerReset

    @GET("api/prayer/times")
    suspend fun prayerTimes(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("tz") tz: String? = null,
    ): PrayerTimesResponse

    /**
     * bootstrapRadius is non-null, so it is always sent, as 10000 unless overridden; radius,
     * forcePlaces and the two prayer names appear only when given.
     */
    @GET("api/mosques/nearby")
    suspend fun nearby(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("radius") radius: Int? = null,
        @Query("bootstrapRadius") bootstrapRadius: Int = 10000,
        @Query("forcePlaces") forcePlaces: Boolean? = null,
        @Query("displayPrayer") displayPrayer: String? = null,
        @Query("currentPrayer") currentPrayer: String? = null,
    ): NearbyResponse

    /**
     * lat and lng are optional here; when both stay null the URL carries only the mosque id.
     */
    @GET("api/mosques/{id}")
    suspend fun mosque(
        @Path("id") id: String,
        @Query("lat") lat: Double? = null,
        @Query("lng") lng: Double? = null,
    ): MosqueDetailResponse

    @GET("api/mosques/{id}/prayer-windows")
    suspend fun prayerWindows(@Path("id") mosqueId: String): PrayerWindowsResponse

    /**
     * lat and lng are required, while userLat, userLng and placeId are extra nullable parameters
     * sent only when set.
     */
    @GET("api/mosques/search")
    suspend fun search(
        @Query("q") q: String,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("userLat") userLat: Double? = null,
        @Query("userLng") userLng: Double? = null,
        @Query("placeId") placeId: String? = null,
    ): SearchResponse

    @GET("api/geo/reverse")
    suspend fun reverseGeocode(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
    ): ReverseGeocodeResponse

    @GET("api/places/autocomplete")
    suspend fun autocomplete(
        @Query("q") q: String,
        @Query("lat") lat: Double? = null,
        @Query("lng") lng: Double? = null,
    ): AutocompleteResponse

    /**
     * Every parameter is optional; a call with none requests api/notifications/delta with no query
     * string.
     */
    @GET("api/notifications/delta")
    suspend fun notificationDelta(
        @Query("since") since: String? = null,
        @Query("lat") lat: Double? = null,
        @Query("lng") lng: Double? = null,
    ): NotificationDeltaResponse

    @GET("api/auth/me")
    suspend fun me(): MeResponse

    @GET("api/config/public")
    suspend fun publicConfig(): PublicConfig

    /**
     * The response is decoded into an untyped map, so callers read its fields by key.
     */
    @POST("api/auth/otp/send")
    suspend fun sendOtp(@Body body: PhoneOtpRequest): Map<String, Any>

    @POST("api/auth/otp/verify")
    suspend fun verifyPhone(@Body body: PhoneLinkRequest): TokenAuthResponse

    @POST("api/auth/otp/link")
    suspend fun linkPhone(@Body body: PhoneLinkRequest): TokenAuthResponse

    @POST("api/auth/email/register")
    suspend fun emailRegister(@Body body: EmailCreds): TokenAuthResponse

    @POST("api/auth/email/login")
    suspend fun emailLogin(@Body body: EmailCreds): TokenAuthResponse

    /**
     * The token travels as a URL query parameter rather than in a body.
     */
    @GET("api/auth/email/status")
    suspend fun emailStatus(@Query("token") token: String): EmailStatusResponse

    @POST("api/auth/email/dev-verify")
    suspend fun emailDevVerify(@Body body: Map<String, String>): TokenAuthResponse

    @POST("api/auth/google")
    suspend fun googleAuth(@Body body: GoogleAuthRequest): TokenAuthResponse

    @PATCH("api/auth/account")
    suspend fun updateAccount(@Body body: DisplayNameUpdateRequest): Map<String, Any?>

    @POST("api/auth/password/set")
    suspend fun setPassword(@Body body: PasswordSetRequest): Map<String, Any?>

    @DELETE("api/auth/account")
    suspend fun deleteAccount(): Map<String, Any?>

    @DELETE("api/auth/me")
    suspend fun signOut(): Map<String, Any?>

    @POST("api/feedback")
    suspend fun feedback(@Body body: FeedbackRequest): Map<String, Any?>

    /**
     * Both submission calls post to the same path; only the body type, MosqueAddRequest or
     * MosqueEditRequest, differs.
     */
    @POST("api/submissions")
    suspend fun submitMosque(@Body body: MosqueAddRequest): SubmissionResponse

    @POST("api/submissions")
    suspend fun submitMosqueEdit(@Body body: MosqueEditRequest): SubmissionResponse

    @GET("api/tester/me")
    suspend fun testerMe(): TesterMeResponse

    @POST("api/tester/request")
    suspend fun testerRequest(): TesterRequestResponse

    @POST("api/tester/agree")
    suspend fun testerAgree(): TesterRequestResponse

    @POST("api/tester/activated")
    suspend fun testerActivated(@Body body: TesterActivatedRequest): Map<String, Any?>

    /**
     * These version files sit beside the api/ paths, not under them, resolved from the same base
     * URL.
     */
    @GET("app-version.json")
    suspend fun appVersion(): AppVersionInfo

    @GET("app-version-dev.json")
    suspend fun appVersionDev(): AppVersionInfo

    @GET("api/notification-subscriptions")
    suspend fun notificationSubscriptions(): NotificationSubscriptionsResponse

    @GET("api/favorites")
    suspend fun favorites(): FavoritesResponse

    @POST("api/favorites")
    suspend fun addFavorite(@Body body: FavoriteRequest): Map<String, Any?>

    /**
     * The mosque is named in the query string because this DELETE carries no body.
     */
    @DELETE("api/favorites")
    suspend fun removeFavorite(@Query("mosqueId") mosqueId: String): Map<String, Any?>

    @PUT("api/notification-subscriptions")
    suspend fun setNotificationSubscription(@Body body: NotificationSubscriptionRequest): Map<String, Any?>

    @PUT("api/notification-subscriptions/favourites")
    suspend fun setFavouriteNotifications(@Body body: FavouriteNotificationsRequest): Map<String, Any?>

    /**
     * Both schedule calls return ScheduleUpdateResponse; the id goes into the path and the body
     * carries the prayer details.
     */
    @POST("api/mosques/{id}/schedule")
    suspend fun updateSchedule(
        @Path("id") mosqueId: String,
        @Body body: ScheduleUpdateRequest,
    ): ScheduleUpdateResponse

    @POST("api/mosques/{id}/schedule/confirm")
    suspend fun confirmSchedule(
        @Path("id") mosqueId: String,
        @Body body: ScheduleConfirmRequest,
    ): ScheduleUpdateResponse
}
