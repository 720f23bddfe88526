/*
 * Saves one language tag in private shared preferences and passes it to AppCompat as the app's
 * locale list. setLocale saves the tag and then applies it. applyStored applies the saved tag
 * again, and does nothing when no tag has been saved.
 */
package dev.cyvinex.salahtime.i18n

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

object LocalePreferences {
    private const val PREFS = "salahtime_locale_prefs"
    private const val KEY = "app_locale"

    fun readTag(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    fun writeTag(context: Context, tag: String) {
        // apply() updates the in-memory preferences at once, so readTag sees the new tag right
        // away.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, tag).apply()
    }

    fun applyStored(context: Context) {
        val tag = readTag(context) ?: return
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }

    fun setLocale(context: Context, tag: String) {
        writeTag(context, tag)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }
}
