/*
 * Phone request whose code is optional and stays null unless supplied.
 */
package dev.cyvinex.salahtime.data

data class PhoneOtpRequest(
    val phone: String,
    val code: String? = null
)
