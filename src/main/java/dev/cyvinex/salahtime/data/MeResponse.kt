package dev.cyvinex.salahtime.data

/**
 * What GET api/auth/me returns. Every parameter has a default, so a signed-out value can be built
 * as MeResponse(authenticated = false).
 */
data class MeResponse(
    val authenticated: Boolean = false,
    val user: AuthUser? = null,
    val access: AccessInfo? = null,
)
