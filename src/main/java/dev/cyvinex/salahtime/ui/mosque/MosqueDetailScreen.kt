/*
 * Renders a single mosque from state holders it owns and passes down to the loader and action
 * helpers, so every helper writes into the same values this screen reads. A launched effect fills
 * them when the id changes. The list then shows each prayer with update and confirm actions,
 * followed by the favourite button, the notification switch and the edit and map buttons. Choosing
 * Update on a prayer sets editPrayer, which on the next recomposition swaps the whole screen for
 * the time editor until editPrayer is cleared.
 */
package dev.cyvinex.salahtime.ui.mosque

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MosqueDetail
import dev.cyvinex.salahtime.data.SessionStore

import kotlinx.coroutines.launch

/**
 * One mosque: its prayer times with update and confirm, favourite, notifications, suggest an edit
 * and show on map. Updating a time opens [MosqueDetailContent] in place of the details.
 */
@Composable
fun MosqueDetailScreen(
    mosqueId: String,
    api: ApiClient,
    sessionStore: SessionStore,
    userLatLng: LatLng?,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onOpenAccount: () -> Unit,
    onShowOnMap: (String, Double, Double) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the id, so opening another mosque starts from null and shows the spinner; the other
    // holders here are not keyed and keep their values.
    val mosque = remember(mosqueId) { mutableStateOf<MosqueDetail?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val canFavorite = remember { mutableStateOf(false) }
    val canUpdate = remember { mutableStateOf(false) }
    val isAdmin = remember { mutableStateOf(false) }
    val favorited = remember { mutableStateOf(false) }
    val notifyEnabled = remember { mutableStateOf(false) }
    // A non-null value selects the prayer being edited; the two seeds hold the times the editor
    // opens with.
    val editPrayer = remember { mutableStateOf<String?>(null) }
    val editSeedAdhan = remember { mutableStateOf<String?>(null) }
    val editSeedJamaah = remember { mutableStateOf<String?>(null) }
    // Read once from the stored token when first composed; a later sign-in does not change it
    // while this screen stays composed.
    val signedIn = remember { !sessionStore.getAccessToken().isNullOrBlank() }

    // Reruns when the id changes and is cancelled when the screen leaves composition.
    LaunchedEffect(mosqueId) {
        refreshMosqueDetail(
            api, mosqueId, userLatLng, loading, error, mosque,
            canFavorite, canUpdate, isAdmin, favorited, notifyEnabled,
        )
    }

    val current = mosque.value
    val prayer = editPrayer.value
    // Both must be set: with no mosque loaded yet, a pending edit is ignored and the normal view
    // is shown.
    if (prayer != null && current != null) {
        MosqueDetailContent(
            mosqueId = mosqueId,
            prayer = prayer,
            api = api,
            mosque = current,
            userLatLng = userLatLng,
            scope = scope,
            onNeedAccount = onOpenAccount,
            editPrayer = editPrayer,
            editSeedAdhan = editSeedAdhan,
            editSeedJamaah = editSeedJamaah,
            loading = loading,
            error = error,
            mosqueState = mosque,
            canFavorite = canFavorite,
            canUpdate = canUpdate,
            isAdmin = isAdmin,
            favorited = favorited,
            notifyEnabled = notifyEnabled,
        )
        // Returning here skips the details column for this composition.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBack) { Text("← Back") }
        // Only a first load shows the spinner; a reload with a mosque already shown keeps the
        // content on screen.
        if (loading.value && current == null) {
            CircularProgressIndicator(modifier = Modifier.padding(16.dp))
        }
        error.value?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
        info.value?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
        // Without a mosque, only the back button and the messages remain.
        if (current == null) return@Column

        Text(current.name, style = MaterialTheme.typography.headlineSmall)
        // Blank and null parts are dropped, so address null, area "" and city "Leeds" give just
        // "Leeds".
        val place = listOfNotNull(current.address, current.area, current.city)
            .filter { it.isNotBlank() }
            .joinToString(", ")
        if (place.isNotBlank()) Text(place, style = MaterialTheme.typography.bodyMedium)
        // A distance of zero or less is hidden; 1534 metres shows as "1.5 km away".
        if (current.distanceMeters > 0.0) {
            Text("%.1f km away".format(current.distanceMeters / 1000.0), style = MaterialTheme.typography.bodySmall)
        }
        current.freshnessStatus?.takeIf { it.isNotBlank() }?.let {
            Text("Times: $it", style = MaterialTheme.typography.bodySmall)
        }

        Text("Prayer times", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        // Each row's label is the server label, else the prayer key with its first letter
        // capitalised ("fajr" becomes "Fajr"), else empty.
        current.prayers.orEmpty().forEach { p ->
            val label = p.label ?: p.prayer?.replaceFirstChar { it.uppercase() } ?: ""
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                // isCurrent is nullable, so only an explicit true marks the row as now.
                Text(
                    if (p.isCurrent == true) "$label · now" else label,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (p.isCurrent == true) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
                )
                // The adhan part falls back to displayTime and then to a dash; the jama'ah part
                // falls back only to the dash.
                Text(
                    "Adhaan ${p.adhanTime ?: p.displayTime ?: "—"} · Jama'ah ${p.jamaahTime ?: "—"}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (p.needsUpdate == true) {
                    Text("Needs update", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Without update rights the tap leads to the account screen instead of the
                    // editor.
                    TextButton(onClick = {
                        if (canUpdate.value) {
                            editSeedAdhan.value = p.adhanTime
                            editSeedJamaah.value = p.jamaahTime
                            // The seeds are set in the same handler as the prayer, so the editor
                            // opens with this row's current times; a row with no prayer key is
                            // edited as "fajr".
                            editPrayer.value = p.prayer ?: "fajr"
                        } else {
                            onOpenAccount()
                        }
                    }) { Text("Update") }
                    // Old messages are cleared before the request so only the confirm's own result
                    // shows.
                    TextButton(onClick = {
                        info.value = null
                        error.value = null
                        scope.launch {
                            confirmMosqueSchedule(
                                context, userLatLng, p, api, mosqueId, info, loading, error, mosque,
                                canFavorite, canUpdate, isAdmin, favorited, notifyEnabled,
                            )
                        }
                    }) { Text("Confirm") }
                }
            }
        }

        // Always shown; signed-out users or users without favourite rights are sent to the account
        // screen instead of toggling.
        Button(
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                if (!signedIn || !canFavorite.value) {
                    onOpenAccount()
                } else {
                    scope.launch { toggleFavorite(api, mosqueId, favorited, error) }
                }
            },
        ) {
            Text(if (favorited.value) "Remove from favourites" else "Add to favourites")
        }
        // The switch is offered only under the same conditions that let the favourite button
        // toggle.
        if (signedIn && canFavorite.value) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Prayer time notifications", modifier = Modifier.weight(1f))
                Switch(
                    checked = notifyEnabled.value,
                    onCheckedChange = { checked ->
                        scope.launch { updateNotificationSubscription(api, mosqueId, checked, notifyEnabled, error) }
                    },
                )
            }
        }
        OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = onEdit) { Text("Suggest an edit") }
        // Passes the loaded mosque's own id and coordinates, not the mosqueId argument.
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = { onShowOnMap(current.id, current.latitude, current.longitude) },
        ) { Text("Show on map") }
    }
}
