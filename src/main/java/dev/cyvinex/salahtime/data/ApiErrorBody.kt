package dev.cyvinex.salahtime.data

/**
 * Gson target for an error response body with optional error and message.
 */
data class ApiErrorBody(
    val error: String? = null,
    val message: String? = null,
)
