/*
 * Renders the notification switches and passes each change to a save-and-reschedule helper,
 * launched in the composition's coroutine scope. The shown values come only from state, never from
 * local copies. Per-prayer switches and lead-time chips use rescheduleNow, which calls reschedule.
 * The other switches hand their helper scope, context, api and onChanged.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import dev.cyvinex.salahtime.notifications.NotificationPrefsState
import kotlinx.coroutines.launch

/**
 * The keys are the prayer names passed to NotificationPrefs, and the second values are the labels
 * shown on screen.
 */
private val PRAYERS = listOf(
    "fajr" to "Fajr",
    "dhuhr" to "Dhuhr",
    "asr" to "Asr",
    "maghrib" to "Maghrib",
    "isha" to "Isha",
)

/**
 * The lead-time choices offered as chips, in minutes before the prayer time.
 */
private val LEAD_MINUTES = listOf(5, 10, 15, 30)

/**
 * The local notification settings. Each switch persists through [prefs] and reschedules; the
 * shown values come back through [state].
 */
@Composable
fun NotificationSettingsSection(
    prefs: NotificationPrefs,
    state: NotificationPrefsState,
    api: ApiClient,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This callback does nothing, because updated values return through state instead.
    val onChanged: () -> Unit = {}
    // This launches a second coroutine from within the helper's coroutine, so the helper's save
    // can finish before the reschedule runs.
    val rescheduleNow: () -> Unit = { scope.launch { reschedule(scope, context, prefs, api, onChanged) } }
    // The answer is not awaited: the nearby setting stays saved whether or not it is granted.
    val bgLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    SettingSwitch("All notifications", state.masterEnabled) { enabled ->
        scope.launch { setMasterAndReschedule(prefs, enabled, scope, context, api, onChanged) }
    }
    // Salah reminders can be toggled only while all notifications are on.
    SettingSwitch("Salah reminders", state.salahAll, enabled = state.masterEnabled) { enabled ->
        scope.launch { setSalahAllAndReschedule(prefs, enabled, scope, context, api, onChanged) }
    }
    // Any key that is not one of the first four is read as Isha.
    PRAYERS.forEach { (prayer, label) ->
        val on = when (prayer) {
            "fajr" -> state.salahFajr
            "dhuhr" -> state.salahDhuhr
            "asr" -> state.salahAsr
            "maghrib" -> state.salahMaghrib
            else -> state.salahIsha
        }
        // Per-prayer switches work only while both the master switch and the salah switch are on.
        val active = state.masterEnabled && state.salahAll
        Column(Modifier.padding(start = 16.dp)) {
            SettingSwitch(label, on, enabled = active) { enabled ->
                scope.launch { setPrayerEnabled(prefs, prayer, enabled, rescheduleNow) }
            }
            // Lead chips appear only for a prayer that is switched on while reminders are active.
            if (on && active) {
                // If the stored lead is not one of 5, 10, 15 or 30, no chip shows as selected.
                val lead = prefs.leadMinutes(state, prayer)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Before:", style = MaterialTheme.typography.bodySmall)
                    LEAD_MINUTES.forEach { minutes ->
                        FilterChip(
                            selected = lead == minutes,
                            onClick = { scope.launch { setSalahLeadAndReschedule(prefs, prayer, minutes, rescheduleNow) } },
                            label = { Text("$minutes min") },
                        )
                    }
                }
            }
        }
    }
    // The permission launcher is passed in so the helper can request background location when
    // nearby updates are turned on.
    SettingSwitch("Nearby mosque updates", state.nearbyUpdates, enabled = state.masterEnabled) { enabled ->
        scope.launch { setNearbyAndReschedule(prefs, enabled, bgLocation, scope, context, api, onChanged) }
    }
    SettingSwitch("Favourite times need updating", state.favouriteStale, enabled = state.masterEnabled) { enabled ->
        scope.launch { setFavouriteStaleAndReschedule(prefs, enabled, scope, context, api, onChanged) }
    }
    SettingSwitch("Favourite updated by others", state.favouriteUpdatedByOther, enabled = state.masterEnabled) { enabled ->
        scope.launch { setFavouriteOtherAndReschedule(prefs, enabled, scope, context, api, onChanged) }
    }
    SettingSwitch("Reminders near a masjid", state.masjidNudge, enabled = state.masterEnabled) { enabled ->
        scope.launch { setNudgeAndReschedule(prefs, enabled, scope, context, api, onChanged) }
    }
}

/**
 * Only the Switch reacts to taps, not the row around it. The row just spaces the label against the
 * switch.
 */
@Composable
private fun SettingSwitch(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        // The checked value comes from the caller's state, so the switch shows the new position
        // only after that state changes.
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}
