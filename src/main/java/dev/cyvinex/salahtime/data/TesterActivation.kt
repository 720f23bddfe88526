package dev.cyvinex.salahtime.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Best-effort report to the backend that a signed-in tester has activated,
 * with the installed build's version and installer package.
 *
 * Only reports when there is a signed-in session. Any failure is logged and
 * swallowed.
 */
object TesterActivation {
  private const val TAG = "TesterActivation"

  fun reportIfSignedIn(context: Context, api: ApiClient, sessionStore: SessionStore) {
    // A fresh scope on each call is never cancelled, so the report outlives the caller, and the
    // caller never sees its result.
    CoroutineScope(Dispatchers.IO).launch {
      val token = sessionStore.getAccessToken()
      if (token.isNullOrBlank()) return@launch // not signed in; nothing to attribute to yet
      try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // This literal is sent only when the package has no versionName.
        val name = info.versionName ?: "3.1.1-playtesting"
        val code = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
          // toInt keeps only the low 32 bits of the long code and drops any major-version part.
          info.longVersionCode.toInt()
        } else {
          @Suppress("DEPRECATION") info.versionCode
        }
        val installer = installerPackage(context)
        api.service.testerActivated(
          TesterActivatedRequest(
            versionName = name,
            versionCode = code,
            installerPackage = installer
          )
        )
      } catch (e: Exception) {
        // The catch covers both the package lookup and the network call. The failure is only
        // logged at debug level.
        Log.d(TAG, "activation skip: ${e.message}")
      }
    }
  }

  /**
   * Any exception or missing installer yields "unknown", so this never throws.
   */
  private fun installerPackage(context: Context): String = try {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName ?: "unknown"
    } else {
      @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName) ?: "unknown"
    }
  } catch (e: Exception) {
    "unknown"
  }
}
