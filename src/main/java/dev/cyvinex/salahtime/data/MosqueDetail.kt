/*
 * Holds a full mosque record. Only id and name have no Kotlin default; the other fields default to
 * null or zero, and two of them carry explicit JSON names.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class MosqueDetail(
    val id: String,
    val name: String,
    val address: String? = null,
    val city: String? = null,
    val area: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    @SerializedName("distanceMeters") val distanceMeters: Double = 0.0,
    val prayers: List<PrayerRow>? = null,
    @SerializedName("freshnessStatus") val freshnessStatus: String? = null,
)
