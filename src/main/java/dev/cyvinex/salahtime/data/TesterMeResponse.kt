/*
 * Reports sign-in state, the tester record and join-link setup, all nullable.
 */
package dev.cyvinex.salahtime.data

data class TesterMeResponse(
    val authenticated: Boolean? = null,
    val tester: TesterInfo? = null,
    val joinUrlConfigured: Boolean? = null,
)
