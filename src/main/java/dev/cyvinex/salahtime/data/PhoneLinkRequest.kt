/*
 * Request body carrying a phone number together with a required code.
 */
package dev.cyvinex.salahtime.data

data class PhoneLinkRequest(
    val phone: String,
    val code: String
)
