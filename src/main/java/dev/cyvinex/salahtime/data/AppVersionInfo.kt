package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

/**
 * Describes a release by version name, optional numeric code, APK download URL and an optional
 * message.
 */
data class AppVersionInfo(
    val version: String,
    @SerializedName("versionCode") val versionCode: Int? = null,
    @SerializedName("apkUrl") val apkUrl: String,
    val message: String? = null,
)
