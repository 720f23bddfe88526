package dev.cyvinex.salahtime.data

/** Body of PATCH api/auth/account. */
data class DisplayNameUpdateRequest(
    val displayName: String,
)
