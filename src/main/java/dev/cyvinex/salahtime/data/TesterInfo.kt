/*
 * Carries one tester's reference, email, status and app version, each optional.
 */
package dev.cyvinex.salahtime.data

data class TesterInfo(
    val testerRef: String? = null,
    val email: String? = null,
    val status: String? = null,
    val appVersion: String? = null,
)
