/*
 * Request body carrying only the password string to be set.
 */
package dev.cyvinex.salahtime.data

data class PasswordSetRequest(
    val password: String
)
