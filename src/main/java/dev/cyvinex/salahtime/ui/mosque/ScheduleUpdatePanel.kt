/*
 * Renders a form for submitting adhan and jama'ah (or, for jummah, khutbah) times for one prayer
 * at one mosque, and posts them to the server together with a location payload. A LaunchedEffect
 * prefills both times whenever the mosque, selected prayer or seed values change, taking saved
 * server times first, then the seed arguments, then a marker-derived or fixed default. The Save
 * button launches a coroutine that sends a ScheduleUpdateRequest and maps the response or HTTP
 * error into the shared error, info and needsReason state that the column redraws. RowOfPrayers
 * writes the chosen prayer back into that state, which restarts the prefill.
 */
package dev.cyvinex.salahtime.ui.mosque

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.LocationHelper
import dev.cyvinex.salahtime.data.ScheduleUpdateRequest
import dev.cyvinex.salahtime.data.apiMessage
import java.util.Locale
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Lowercase keys used both to index the server's windows, savedTimes and markers maps and as the
 * prayer sent on save; the list order fixes the button order.
 */
private val PRAYERS = listOf("fajr", "dhuhr", "asr", "maghrib", "isha", "jummah")

@Composable
fun ScheduleUpdatePanel(
    api: ApiClient,
    mosqueId: String,
    mosqueName: String,
    userLatLng: LatLng?,
    initialPrayer: String,
    seedAdhanTime: String? = null,
    seedJamaahTime: String? = null,
    onSuccess: () -> Unit,
    onNeedAccount: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A blank initialPrayer falls back to fajr, and lowercasing makes it match the keys in
    // PRAYERS; the value is not checked against that list.
    val startPrayer = (initialPrayer.ifBlank { "fajr" }).lowercase()
    // Keyed on startPrayer so a new initialPrayer from the caller resets the selection and both
    // times, while the other state survives.
    var prayer by remember(startPrayer) { mutableStateOf(startPrayer) }
    var jamaahTime by remember(startPrayer) { mutableStateOf("13:00") }
    var adhanTime by remember(startPrayer) { mutableStateOf("12:45") }
    var reason by remember { mutableStateOf("") }
    var needsReason by remember { mutableStateOf(false) }
    var hint by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Any key change cancels the running effect and starts again; switching prayer clears the
    // reason prompt and error but leaves info as it was.
    LaunchedEffect(mosqueId, prayer, seedAdhanTime, seedJamaahTime) {
        needsReason = false
        reason = ""
        error = null
        // Any failure yields null data, so the hint is cleared and the prefill falls through to
        // the seeds and defaults.
        val data = runCatching { api.service.prayerWindows(mosqueId) }.getOrNull()
        hint = data?.windows?.get(prayer)?.hint
        val saved = data?.savedTimes?.get(prayer)
        var gotAdhan = false
        var gotJamaah = false

        if (prayer == "jummah" && saved != null) {
            saved.adhanTime?.takeIf { HH_MM.matches(it) }?.let {
                adhanTime = it
                gotAdhan = true
            }
            // takeIf runs after the elvis, so a malformed khutbahTime is dropped rather than
            // replaced by jamaahTime.
            val khutba = (saved.khutbahTime ?: saved.jamaahTime)?.takeIf { HH_MM.matches(it) }
            khutba?.let {
                jamaahTime = it
                gotJamaah = true
            }
        } else if (saved != null) {
            saved.adhanTime?.takeIf { HH_MM.matches(it) }?.let {
                adhanTime = it
                gotAdhan = true
            }
            saved.jamaahTime?.takeIf { HH_MM.matches(it) }?.let {
                jamaahTime = it
                gotJamaah = true
            }
        }

        // Seeds fill each field independently and only when the server supplied no valid value for
        // it.
        if (!gotAdhan && seedAdhanTime != null && HH_MM.matches(seedAdhanTime)) {
            adhanTime = seedAdhanTime
            gotAdhan = true
        }
        if (!gotJamaah && seedJamaahTime != null && HH_MM.matches(seedJamaahTime)) {
            jamaahTime = seedJamaahTime
            gotJamaah = true
        }

        // The fallback runs only when neither time was found; if just one was found, the other
        // keeps its current value.
        if (!gotAdhan && !gotJamaah) {
            // Jummah has no marker of its own and borrows the dhuhr one.
            val adhanKey = if (prayer == "jummah") "dhuhr" else prayer
            val marker = data?.markers?.get(adhanKey)
            when {
                marker != null && marker.isNotBlank() && HH_MM.matches(marker) -> {
                    adhanTime = marker
                    // Jama'ah defaults to 15 minutes after the adhan marker.
                    val parts = marker.split(":")
                    // Example: "12:50" gives 12*60+50+15 = 785 and so "13:05"; "23:50" gives 1445,
                    // whose hour 24 wraps to 0, giving "00:05".
                    val total = parts[0].toInt() * 60 + parts[1].toInt() + 15
                    jamaahTime = String.format(Locale.US, "%02d:%02d", (total / 60) % 24, total % 60)
                }
                // Branches are tried in order, so a valid marker wins over any period-based
                // default.
                defaultPeriodForPrayer(prayer) == "AM" -> {
                    adhanTime = "04:45"
                    jamaahTime = "05:00"
                }
                prayer == "jummah" -> {
                    adhanTime = "13:00"
                    jamaahTime = "13:30"
                }
                else -> {
                    adhanTime = "12:30"
                    jamaahTime = "13:00"
                }
            }
        }
    }

    Column(
        Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Update a prayer time for $mosqueName", style = MaterialTheme.typography.titleSmall)
        Text(
            "You must be within 1 km of this mosque. Location is required to keep community timings authentic.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        )
        // Shown only when the server returned a hint for the selected prayer.
        hint?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }

        Text("Prayer", style = MaterialTheme.typography.labelMedium)
        // Changing the prayer here changes a key of the LaunchedEffect, which refetches and
        // prefills.
        RowOfPrayers(prayer) { prayer = it }

        val adhanLabel = if (prayer == "jummah") "Adhaan" else "Adhaan time"
        TimeWheelPicker(
            label = adhanLabel,
            value24 = adhanTime,
            onChange = { adhanTime = it },
            defaultPeriod = defaultPeriodForPrayer(prayer),
        )
        // For jummah this picker edits the khutbah time, but it is still sent as jamaahTime.
        val jamaahLabel = if (prayer == "jummah") "Khuthbah" else "Jama'ah time"
        TimeWheelPicker(
            label = jamaahLabel,
            value24 = jamaahTime,
            onChange = { jamaahTime = it },
            defaultPeriod = defaultPeriodForPrayer(prayer),
        )
        Text(
            "Scroll or tap hour and minute to select. Fajr defaults to AM; other prayers default to PM.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
        )

        // The reason field appears only after the server asks for one, yet reason is sent on every
        // save, with blank text becoming null.
        if (needsReason) {
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Reason") },
            )
        }
        error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        info?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }

        // Disabling while busy stops a second request from starting before the first finishes.
        Button(
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            onClick = {
                scope.launch {
                    busy = true
                    error = null
                    info = null
                    try {
                        // When no userLatLng is passed, LocationHelper.WORLD_CENTER is given to
                        // currentPayload instead.
                        val loc = LocationHelper.currentPayload(context, userLatLng ?: LocationHelper.WORLD_CENTER)
                        val res = api.service.updateSchedule(
                            mosqueId,
                            ScheduleUpdateRequest(
                                prayer = prayer,
                                jamaahTime = jamaahTime,
                                adhanTime = adhanTime,
                                reason = reason.trim().ifBlank { null },
                                location = loc,
                            ),
                        )
                        // A body that asks for a reason reveals the field and stops without
                        // calling onSuccess.
                        if (res.needsReason == true) {
                            needsReason = true
                            error = res.error ?: res.message ?: "Add a reason for moderator review."
                            return@launch
                        }
                        // A non-blank error in an otherwise normal response is shown, and
                        // onSuccess is skipped.
                        res.error?.takeIf { it.isNotBlank() }?.let {
                            error = it
                            return@launch
                        }
                        info = res.blessing ?: res.message ?: "Updated"
                        onSuccess()
                    } catch (e: HttpException) {
                        when (e.code()) {
                            // Auth failures hand off to onNeedAccount and leave error null, so no
                            // message is shown here.
                            401, 403 -> onNeedAccount()
                            // Treated like a needsReason body: the reason field is revealed and
                            // the server's message is shown.
                            428 -> {
                                needsReason = true
                                error = e.apiMessage()
                            }
                            else -> error = e.apiMessage()
                        }
                    } catch (e: Exception) {
                        error = e.apiMessage()
                    } finally {
                        // Also runs after the return@launch exits inside try, so the button is
                        // always re-enabled.
                        busy = false
                    }
                }
            },
        ) {
            Text(if (busy) "Saving…" else "Save")
        }
    }
}

@Composable
private fun RowOfPrayers(selected: String, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Six prayers in rows of three give two rows.
        PRAYERS.chunked(3).forEach { chunk ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                chunk.forEach { p ->
                    TextButton(onClick = { onSelect(p) }) {
                        // "jummah" is shown as "Jum'ah" and every other key has its first letter
                        // capitalised, so "fajr" becomes "Fajr"; the selected one is bold and in
                        // the primary colour.
                        Text(
                            if (p == "jummah") "Jum'ah" else p.replaceFirstChar { it.uppercase() },
                            color = if (p == selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (p == selected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Requires exactly two digits on each side of the colon, so "9:05" fails; only the shape is
 * checked, not the hour or minute range.
 */
private val HH_MM = Regex("""^\d{2}:\d{2}$""")
