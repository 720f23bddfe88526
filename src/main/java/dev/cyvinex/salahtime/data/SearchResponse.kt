/*
 * Models the search reply read by Gson; all fields have defaults, so a missing mosques key yields
 * an empty list.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.annotations.SerializedName

data class SearchResponse(
    val mosques: List<MosqueSummary> = emptyList(),
    val count: Int? = null,
    val geocoded: Boolean? = null,
    @SerializedName("searchCenter") val searchCenter: SearchCenter? = null,
    val error: String? = null,
)
