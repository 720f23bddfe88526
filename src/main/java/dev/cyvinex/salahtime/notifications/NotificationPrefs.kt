package dev.cyvinex.salahtime.notifications

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate has to stay at top level so only one DataStore opens this file; two instances on
 * the same name fail at runtime.
 */
private val Context.notificationDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "salahtime_notifications",
)
