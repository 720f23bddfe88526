/*
 * Holds a submission result; every field defaults to null when not supplied.
 */
package dev.cyvinex.salahtime.data

data class SubmissionResponse(
  val success: Boolean? = null,
  val message: String? = null,
  val error: String? = null
)
