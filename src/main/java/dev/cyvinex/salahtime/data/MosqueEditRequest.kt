/*
 * Carries a proposed edit to an existing mosque, tagged by default with kind mosque_edit, with
 * facilities and location in their own payload types.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class MosqueEditRequest(
    val kind: String = "mosque_edit",
    @SerializedName("mosqueId") val mosqueId: String,
    val name: String,
    val address: String,
    val city: String,
    val area: String? = null,
    val latitude: Double,
    val longitude: Double,
    val notes: String? = null,
    val facilities: MosqueFacilitiesPayload? = null,
    val location: LocationPayload,
)
