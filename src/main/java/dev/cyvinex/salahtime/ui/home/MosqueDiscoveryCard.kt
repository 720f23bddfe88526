/*
 * Renders one mosque as a selectable card in a discovery list, showing its name, distance and
 * address, prayer-time lines, navigation links, a freshness label and a favourite toggle. The
 * caller owns the mosque, the selection, favourite and sign-in flags and all navigation callbacks,
 * while the card keeps only local UI state: whether the prayer dropdown is open and which prayer
 * is being edited. Picking a prayer, directly or through the dropdown, sets selectedPrayer, which
 * shows PrayerTimeEntryDialog. Submitting the dialog launches a coroutine that posts the times
 * through ApiClient and clears the choice only on success. Prayer maps API names to the labels
 * used by both the dropdown and the dialog title.
 */
package dev.cyvinex.salahtime.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MosqueSummary
import dev.cyvinex.salahtime.data.prayerDisplayLines
import dev.cyvinex.salahtime.data.preferredUpdatePrayer
import kotlinx.coroutines.launch

/**
 * Used only for the "Times up to date" label.
 */
private val FreshGreen = Color(0xFF16A34A)
/**
 * Tint for every "Update times" button, whichever of the three branches renders it.
 */
private val BellAmber = Color(0xFFF59E0B)

@Composable
fun MosqueDiscoveryCard(
    mosque: MosqueSummary,
    modifier: Modifier = Modifier,
    isFavorite: Boolean,
    isSelected: Boolean,
    showDirections: Boolean,
    signedIn: Boolean,
    userLocation: LatLng?,
    api: ApiClient,
    onSelect: () -> Unit,
    onOpenDetails: () -> Unit,
    onToggleFavorite: () -> Unit,
    onNeedAccount: () -> Unit,
    onOpenMap: () -> Unit = {},
    compact: Boolean = false,
) {
    // Needed both for the toasts after a submission and for starting the external maps activity.
    val context = LocalContext.current
    // The scope is cancelled when this card leaves composition, so an in-flight submission stops
    // if the card scrolls away or is removed.
    val scope = rememberCoroutineScope()

    // Either flag is enough to mark the mosque stale. The == true comparisons count a null flag as
    // false.
    val needsUpdate = mosque.needsUpdate == true || mosque.anyPrayerNeedsUpdate == true
    // All three conditions must hold. For example, a mosque with source "google" never shows the
    // fresh label, even when its status is "fresh".
    val isFresh = mosque.source != "google" &&
        mosque.freshnessStatus == "fresh" && !needsUpdate

    // When no lines come back, a single placeholder line is used instead, so the timeline never
    // renders empty.
    val lines = mosque.prayerDisplayLines(if (compact) 1 else 2, compact)
        .let { if (it.isEmpty()) listOf("Times not added yet") else it }
    // For example, 1534.0 metres becomes "1.5 km". A distance of zero or less gives null, which
    // listOfNotNull drops from the subtitle. String.format uses the default locale, so some
    // locales show a decimal comma.
    val distanceText = if (mosque.distanceMeters > 0.0) "%.1f km".format(mosque.distanceMeters / 1000.0) else null

    // Keyed on the mosque id, so this state resets when the card is reused for a different mosque.
    var expanded by remember(mosque.id) { mutableStateOf(false) }
    var showPrayers by remember(mosque.id) { mutableStateOf(false) }
    // A non-null value means the entry dialog is open. The value holds the prayer's API name, such
    // as "fajr".
    var selectedPrayer by remember { mutableStateOf<String?>(null) }

    // When the mosque is flagged as stale, this prayer is preselected so the update button can
    // skip the dropdown.
    val next = mosque.preferredUpdatePrayer()

    // Opens the mosque's coordinates in an external maps app, labelled with its name.
    fun openDirections(mosque: MosqueSummary, context: Context) {
        val coords = "${mosque.latitude},${mosque.longitude}"
        // The q parameter repeats the coordinates and adds the URL-encoded name in parentheses, so
        // maps apps that honour it drop a labelled pin.
        val uri = Uri.parse("geo:$coords?q=$coords(${Uri.encode(mosque.name)})")
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    // Tapping anywhere on the card selects it. The border switches to the primary colour while the
    // card is selected.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clickable(onClick = onSelect),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = BorderStroke(
            width = 1.dp,
            color = if (isSelected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.outline,
        ),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the text column take all the width that the fixed-size favourite
            // button leaves.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = mosque.name,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                    color = if (isSelected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
                )
                // Joins whichever of distance and address exist, for example "1.5 km · High
                // Street". The line is empty when both are missing.
                Text(
                    text = listOfNotNull(distanceText, mosque.address).joinToString(" · "),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                )

                Spacer(Modifier.height(5.dp))

                // A stale mosque opens the dialog straight away with the preselected prayer, even
                // for signed-out users. Otherwise, signed-in users choose a prayer from a
                // dropdown, and everyone else is sent to onNeedAccount.
                if (needsUpdate) {
                    UpdateButton { selectedPrayer = next }
                } else if (signedIn) {
                    // The Box anchors the dropdown to the button so the menu opens beside it.
                    Box {
                        UpdateButton { showPrayers = true }
                        DropdownMenu(
                            expanded = showPrayers,
                            onDismissRequest = { showPrayers = false },
                        ) {
                            // Lists every Prayer entry in declaration order, including Jum'ah.
                            // Choosing one closes the menu before the dialog opens.
                            Prayer.entries.forEach { p ->
                                DropdownMenuItem(
                                    text = { Text(p.displayName) },
                                    onClick = { showPrayers = false; selectedPrayer = p.apiName },
                                )
                            }
                        }
                    }
                } else {
                    UpdateButton(onNeedAccount)
                }

                PrayerTimeline(lines, expanded, Modifier.padding(top = 4.dp))

                // A selected card shows Directions (only when allowed), More details and Show on
                // map. An unselected card shows only Show on map.
                if (isSelected) {
                    if (showDirections) {
                        TextButton(
                            onClick = { openDirections(mosque, context) },
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            Text(
                                "Directions",
                                style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    Row(modifier = Modifier.padding(top = 2.dp)) {
                        Text(
                            text = "More details",
                            modifier = Modifier.clickable(onClick = onOpenDetails).padding(vertical = 2.dp),
                            style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Text(
                            text = " · Show on map",
                            modifier = Modifier.clickable(onClick = onOpenMap)
                                .padding(vertical = 2.dp, horizontal = 2.dp),
                            style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                } else {
                    Row(modifier = Modifier.padding(top = 2.dp)) {
                        Text(
                            text = "Show on map",
                            modifier = Modifier.clickable(onClick = onOpenMap).padding(vertical = 2.dp),
                            style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }

                if (isFresh) {
                    Text(
                        text = "Times up to date",
                        style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                        color = FreshGreen,
                    )
                }
            }

            // Reports taps through onToggleFavorite. The filled or outlined icon and its
            // accessibility label follow the isFavorite flag passed in.
            IconButton(onClick = onToggleFavorite, modifier = Modifier.size(32.dp)) {
                Icon(
                    if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    contentDescription = if (isFavorite) "Remove from favourites" else "Add to favourites",
                    modifier = Modifier.size(20.dp),
                    tint = if (isFavorite) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                )
            }
        }

        // The dialog lives inside the card's content, so it exists only while this card is
        // composed. It is prefilled with the mosque's current time for that prayer.
        selectedPrayer?.let { prayer ->
            PrayerTimeEntryDialog(
                prayer = prayer,
                initialTime = mosque.timeForPrayer(prayer),
                onDismiss = { selectedPrayer = null },
                onSubmit = { start, jamaat ->
                    scope.launch {
                        // Any exception from the request is turned into a failure result, which
                        // takes the failure branch below.
                        runCatching {
                            api.submitPrayerTimeUpdate(
                                mosqueId = mosque.id,
                                prayer = prayer,
                                startTime = start,
                                jamaatTime = jamaat,
                                location = userLocation,
                            )
                        }.onSuccess {
                            // Clearing selectedPrayer only on success closes the dialog. On
                            // failure the dialog stays open with the entered times, so the user
                            // can retry.
                            Toast.makeText(context, "Added! Thank you ✓", Toast.LENGTH_SHORT).show()
                            selectedPrayer = null
                        }.onFailure {
                            // Logs the full exception under the SalahTime tag, while the user sees
                            // only a generic connection message.
                            android.util.Log.w("SalahTime", "postTime failed", it)
                            Toast.makeText(
                                context, "Couldn't send, check your connection and try again",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                },
            )
        }
    }
}

@Composable
private fun UpdateButton(onClick: () -> Unit) {
    TextButton(onClick = onClick, contentPadding = PaddingValues(0.dp)) {
        Text("Update times", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = BellAmber)
    }
}

/**
 * Shows at most the first two lines unless expanded is true. Each line is cut to one row with an
 * ellipsis.
 */
@Composable
private fun PrayerTimeline(lines: List<String>, expanded: Boolean, modifier: Modifier) {
    Column(modifier) {
        (if (expanded) lines else lines.take(2)).forEach { line ->
            Text(line, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun PrayerTimeEntryDialog(
    prayer: String,
    initialTime: String?,
    onDismiss: () -> Unit,
    onSubmit: (start: String, jamaat: String) -> Unit,
) {
    // Seeded once from initialTime, with null becoming empty. Later changes to initialTime do not
    // reset the field while the dialog stays composed.
    var start by remember { mutableStateOf(initialTime.orEmpty()) }
    var jamaat by remember { mutableStateOf("") }
    // Maps the API name back to its display label. An unrecognised name is shown as it is.
    val name = Prayer.entries.firstOrNull { it.apiName == prayer }?.displayName ?: prayer
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Update $name times") },
        text = {
            Column {
                // Both fields accept free text, and no HH:MM format is checked. Submit is enabled
                // only when neither field is blank, and both values are trimmed before onSubmit.
                OutlinedTextField(value = start, onValueChange = { start = it }, label = { Text("Start time (HH:MM)") }, singleLine = true)
                OutlinedTextField(value = jamaat, onValueChange = { jamaat = it }, label = { Text("Jamaat time (HH:MM)") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(start.trim(), jamaat.trim()) }, enabled = start.isNotBlank() && jamaat.isNotBlank()) {
                Text("Submit")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Declaration order sets the dropdown order. apiName is the value sent to the API and passed
 * around as selectedPrayer.
 */
private enum class Prayer(val apiName: String, val displayName: String) {
    FAJR("fajr", "Fajr"),
    DHUHR("dhuhr", "Dhuhr"),
    ASR("asr", "Asr"),
    MAGHRIB("maghrib", "Maghrib"),
    ISHA("isha", "Isha"),
    JUMMAH("jummah", "Jum'ah"),
}
