/*
 * Reports email verification state, a status string or an error, all nullable.
 */
package dev.cyvinex.salahtime.data

data class EmailStatusResponse(
  val verified: Boolean? = null,
  val status: String? = null,
  val error: String? = null
)
