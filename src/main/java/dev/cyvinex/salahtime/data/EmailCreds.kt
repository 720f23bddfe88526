package dev.cyvinex.salahtime.data

/** Body of the email register and login calls. */
data class EmailCreds(
    val email: String,
    val password: String,
)
