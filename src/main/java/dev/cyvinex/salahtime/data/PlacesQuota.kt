/*
 * Remaining and limit counts for places use; either one may be null.
 */
package dev.cyvinex.salahtime.data

data class PlacesQuota(
    val remaining: Int? = null,
    val limit: Int? = null
)
