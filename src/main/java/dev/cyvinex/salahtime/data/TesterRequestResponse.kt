/*
 * Returns a tester record with optional message, error text or join link.
 */
package dev.cyvinex.salahtime.data

data class TesterRequestResponse(
    val tester: TesterInfo? = null,
    val message: String? = null,
    val error: String? = null,
    val joinUrl: String? = null,
)
