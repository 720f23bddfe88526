package dev.cyvinex.salahtime.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Persists the access token.
 *
 * SharedPreferences is the primary store; the Preferences DataStore is kept
 * in sync and read only as a fallback when SharedPreferences has no token.
 */
class SessionStore(private val context: Context) {
  private val prefs = context.applicationContext.getSharedPreferences(
    "salahtime_session_prefs", Context.MODE_PRIVATE
  )
  private val tokenKey = stringPreferencesKey("access_token")
  private val prefsTokenKey = "access_token"

  /**
   * A blank value counts as absent in either store, so it falls through to the fallback or returns
   * null.
   */
  fun getAccessToken(): String? {
    // Fast path: SharedPreferences.
    prefs.getString(prefsTokenKey, null)?.let { if (it.isNotBlank()) return it }

    // Fallback: a token that exists only in the Preferences DataStore.
    val legacy = runCatching {
      // runBlocking blocks the calling thread until the DataStore emits once. runCatching turns
      // any read failure into null, which is treated as no token.
      runBlocking { context.getDataStore().data.map { it[tokenKey] }.first() }
    }.getOrNull()
    if (!legacy.isNullOrBlank()) {
      // Copy to SharedPreferences so the next read takes the fast path.
      prefs.edit().putString(prefsTokenKey, legacy).commit()
      return legacy
    }
    return null
  }

  suspend fun setAccessToken(token: String?) {
    // Source of truth: SharedPreferences, written synchronously.
    prefs.edit().apply {
      // A null or blank token removes the key rather than storing it, so clear() leaves both
      // stores without a token.
      if (!token.isNullOrBlank()) putString(prefsTokenKey, token) else remove(prefsTokenKey)
    }.commit()

    // Mirror the same change into the DataStore.
    context.getDataStore().edit {
      if (!token.isNullOrBlank()) it[tokenKey] = token else it.remove(tokenKey)
    }
  }

  suspend fun clear() = setAccessToken(null)
}
