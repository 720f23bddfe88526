/*
 * Payload TesterActivation sends: installed version and installer package, or "unknown" installer.
 */
package dev.cyvinex.salahtime.data

data class TesterActivatedRequest(
  val versionName: String,
  val versionCode: Int? = null,
  val installerPackage: String
)
