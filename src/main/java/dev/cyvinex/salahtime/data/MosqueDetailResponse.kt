/*
 * Wraps one mosque's detail with optional access information and an error message.
 */
package dev.cyvinex.salahtime.data

data class MosqueDetailResponse(
    val mosque: MosqueDetail,
    val access: AccessInfo? = null,
    val error: String? = null,
)
