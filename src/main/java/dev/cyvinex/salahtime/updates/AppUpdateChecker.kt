/*
 * Turns a remote version record into an update notice, or null when there is nothing newer to
 * offer. One path reads the record through the injected API. The other downloads a JSON version
 * file from the production host on the IO dispatcher and parses it with a shared Gson instance.
 * Both feed toUpdateInfo, which applies the version-code threshold and builds the APK link through
 * apkDownloadUrl from either the production or the dev base.
 */
package dev.cyvinex.salahtime.updates

import com.google.gson.Gson
import dev.cyvinex.salahtime.data.AppVersionInfo
import dev.cyvinex.salahtime.data.SalahtimeApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdateChecker {
    private const val PROD_BASE_URL = "https://prod.prayer-app.example/"
    private val gson = Gson()
    private val http = OkHttpClient()

    data class UpdateInfo(
        val version: String,
        val versionCode: Int,
        val apkUrl: String,
        val message: String,
    )

    /** Checks the dev backend. */
    suspend fun check(api: SalahtimeApi): UpdateInfo? =
        toUpdateInfo(api.appVersionDev())

    /** Checks the production version file; [api] is not used. */
    suspend fun checkProdRelease(api: SalahtimeApi): UpdateInfo? =
        toUpdateInfo(fetchProdVersionInfo(), prodApkBase = true)

    /**
     * Throws IllegalStateException on a non-2xx status or a missing body, so callers must catch
     * it. OkHttp's blocking execute is why this runs on Dispatchers.IO.
     */
    private suspend fun fetchProdVersionInfo(): AppVersionInfo = withContext(Dispatchers.IO) {
        val url = "${PROD_BASE_URL.trimEnd('/')}/app-version.json"
        val response = http.newCall(Request.Builder().url(url).get().build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IllegalStateException("Version check failed (${response.code})")
        }
        val body = response.body?.string() ?: throw IllegalStateException("Empty version response")
        gson.fromJson(body, AppVersionInfo::class.java)
    }

    fun toUpdateInfo(remote: AppVersionInfo, prodApkBase: Boolean = false): UpdateInfo? {
        val remoteCode = remote.versionCode ?: return null
        // A missing code or any code of 365 or below gives null; for example 366 yields an
        // UpdateInfo and 365 does not.
        if (remoteCode <= 365) return null
        return UpdateInfo(
            version = remote.version,
            versionCode = remoteCode,
            apkUrl = apkDownloadUrl(remote.apkUrl, prodApkBase),
            message = remote.message?.takeIf { it.isNotBlank() }
                ?: "A new version of Salahtime is available.",
        )
    }

    fun apkDownloadUrl(apkUrl: String, prodApkBase: Boolean = false): String {
        val base = if (prodApkBase) PROD_BASE_URL.trimEnd('/') else "https://dev.prayer-app.example/".trimEnd('/')
        // Trimming the base's trailing slash and dropping one leading slash here means
        // "/files/a.apk" and "files/a.apk" both join to the base with a single slash.
        val path = apkUrl.removePrefix("/")
        return "$base/$path"
    }
}
