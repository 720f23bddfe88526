/*
 * Gson shape of the caller's permission flags; every field defaults to null, so a flag missing
 * from the JSON stays null rather than false.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class AccessInfo(
    val tier: String? = null,
    @SerializedName("canViewAllMosques") val canViewAllMosques: Boolean? = null,
    @SerializedName("canUpdateTimes") val canUpdateTimes: Boolean? = null,
    @SerializedName("canFavorite") val canFavorite: Boolean? = null,
    @SerializedName("canAddMosque") val canAddMosque: Boolean? = null,
    @SerializedName("hasPhone") val hasPhone: Boolean? = null,
)
