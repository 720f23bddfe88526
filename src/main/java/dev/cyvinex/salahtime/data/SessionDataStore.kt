package dev.cyvinex.salahtime.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The session's own DataStore, kept apart from the notifications store. */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "salahtime_session",
)

/**
 * Always goes through applicationContext, so every caller shares the one store for this file.
 */
fun Context.getDataStore(): DataStore<Preferences> = applicationContext.sessionDataStore
