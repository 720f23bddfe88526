/*
 * Loads the mosque once per id and copies its name, address, city, area and position into editable
 * text state. The user can then change them, add notes and set five facility switches, which start
 * off. Pressing send validates the required fields and the position, builds an edit request with
 * the device location payload and submits it from a coroutine, then shows either the server's
 * error or a thank-you message. The busy flag disables the button while the request runs.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.LocationHelper
import dev.cyvinex.salahtime.data.MosqueEditRequest
import dev.cyvinex.salahtime.data.MosqueFacilitiesPayload
import dev.cyvinex.salahtime.data.apiMessage

import kotlinx.coroutines.launch

/** A form prefilled from the mosque that sends a suggested edit for moderator review. */
@Composable
fun SuggestEditScreen(
    mosqueId: String,
    api: ApiClient,
    userLatLng: LatLng?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain strings, so the fields can hold half-typed input; latitude and longitude are parsed
    // only on send.
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var area by remember { mutableStateOf("") }
    var lat by remember { mutableStateOf("") }
    var lng by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Facility flags are MutableState objects rather than delegated vars because FacilitySwitch
    // writes into them directly.
    val womens = remember { mutableStateOf(false) }
    val parking = remember { mutableStateOf(false) }
    val ablution = remember { mutableStateOf(false) }
    val wheelchair = remember { mutableStateOf(false) }
    val children = remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }

    // Runs again if the id changes; a failed load leaves the fields as they were, shows the error,
    // and the form stays usable.
    LaunchedEffect(mosqueId) {
        try {
            val m = api.service.mosque(mosqueId, userLatLng?.latitude, userLatLng?.longitude).mosque
            name = m.name
            // Nullable parts become empty text so the fields never show "null".
            address = m.address.orEmpty()
            city = m.city.orEmpty()
            area = m.area.orEmpty()
            // Coordinates become text with Double.toString, so 51.5 becomes "51.5".
            lat = m.latitude.toString()
            lng = m.longitude.toString()
        } catch (e: Exception) {
            error = e.apiMessage()
        }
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
        Text("Suggest an edit", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = address, onValueChange = { address = it }, label = { Text("Address") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = city, onValueChange = { city = it }, label = { Text("City") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = area, onValueChange = { area = it }, label = { Text("Area") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = lat, onValueChange = { lat = it }, label = { Text("Latitude") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(value = lng, onValueChange = { lng = it }, label = { Text("Longitude") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(value = notes, onValueChange = { notes = it }, label = { Text("Notes") }, modifier = Modifier.fillMaxWidth())
        FacilitySwitch("Women's prayer area", womens)
        FacilitySwitch("Parking", parking)
        FacilitySwitch("Ablution", ablution)
        FacilitySwitch("Wheelchair access", wheelchair)
        FacilitySwitch("Children's facilities", children)

        error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        info?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }

        // Validation runs in the click handler before any coroutine starts: name, address and city
        // must be non-blank and both trimmed coordinates must parse, so " 51.5 " passes while
        // "51,5" or an empty field fails; area and notes are optional.
        Button(
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            onClick = {
                val la = lat.trim().toDoubleOrNull()
                val lo = lng.trim().toDoubleOrNull()
                if (name.isBlank() || address.isBlank() || city.isBlank() || la == null || lo == null) {
                    // Nothing is sent; this message stays until the next valid attempt clears it.
                    error = "Name, address, city and a valid position are required."
                    return@Button
                }
                scope.launch {
                    // busy is set inside the coroutine, then earlier messages are cleared so only
                    // this attempt's outcome shows.
                    busy = true
                    error = null
                    info = null
                    try {
                        // Without a known position the payload is built around
                        // LocationHelper.WORLD_CENTER instead.
                        val loc = LocationHelper.currentPayload(context, userLatLng ?: LocationHelper.WORLD_CENTER)
                        // Text fields are trimmed, blank area and notes become null through
                        // ifBlank, and the facility flags are read at send time.
                        val res = api.service.submitMosqueEdit(
                            MosqueEditRequest(
                                mosqueId = mosqueId,
                                name = name.trim(),
                                address = address.trim(),
                                city = city.trim(),
                                area = area.trim().ifBlank { null },
                                latitude = la,
                                longitude = lo,
                                notes = notes.trim().ifBlank { null },
                                facilities = MosqueFacilitiesPayload(
                                    womensPrayerAvailable = womens.value,
                                    parking = parking.value,
                                    ablution = ablution.value,
                                    wheelchairAccess = wheelchair.value,
                                    childrensFacilities = children.value,
                                ),
                                location = loc,
                            ),
                        )
                        // An error in the reply body wins over the message even when the call
                        // itself succeeded; a null message falls back to the thank-you text.
                        if (!res.error.isNullOrBlank()) {
                            error = res.error
                        } else {
                            info = res.message ?: "Thank you, your edit was sent for review."
                        }
                    } catch (e: Exception) {
                        // Any thrown failure is shown through apiMessage.
                        error = e.apiMessage()
                    } finally {
                        // Runs on success and failure, so the button is always re-enabled.
                        busy = false
                    }
                }
            },
        ) {
            Text(if (busy) "Sending…" else "Send edit")
        }
    }
}

/**
 * One facility row: the switch writes straight into the caller's state, which the send handler
 * reads.
 */
@Composable
private fun FacilitySwitch(label: String, state: MutableState<Boolean>) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = { state.value = it })
    }
}
