/*
 * Shows a form for a new mosque, or a sign-in prompt when no access token is stored. The position
 * fields start from the user's location and the other fields start empty. Sending checks the
 * required fields, posts the request from a coroutine and shows the server's error or a thank-you
 * message. A 401 or 403 reply switches the screen to the sign-in prompt without clearing what was
 * typed.
 */
package dev.cyvinex.salahtime.ui.submit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MosqueAddRequest
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.data.apiMessage

import kotlinx.coroutines.launch

import retrofit2.HttpException

/** Sends a new mosque for review; a signed-out user is offered the sign-in instead of the form. */
@Composable
fun SubmitMosqueScreen(
    api: ApiClient,
    sessionStore: SessionStore,
    userLocation: LatLng?,
    onBack: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts from the stored token and is later set only to true, by an auth failure; nothing here
    // sets it back to false.
    var needSignIn by remember { mutableStateOf(sessionStore.getAccessToken().isNullOrBlank()) }
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var area by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Keyed on the location, so a new fix replaces these two fields, including anything typed;
    // with no location they start empty.
    var lat by remember(userLocation) { mutableStateOf(userLocation?.latitude?.toString().orEmpty()) }
    var lng by remember(userLocation) { mutableStateOf(userLocation?.longitude?.toString().orEmpty()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBack) { Text("← Back") }
        Text("Submit a mosque", style = MaterialTheme.typography.headlineSmall)

        // return@Column ends the column early, so no form field is composed while sign-in is
        // needed, though their state stays remembered.
        if (needSignIn) {
            Text("Sign in to submit a mosque.", style = MaterialTheme.typography.bodyMedium)
            Button(onClick = onOpenAccount) { Text("Sign in") }
            return@Column
        }

        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = address, onValueChange = { address = it }, label = { Text("Address") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = city, onValueChange = { city = it }, label = { Text("City") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = area, onValueChange = { area = it }, label = { Text("Area") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = lat, onValueChange = { lat = it }, label = { Text("Latitude") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(value = lng, onValueChange = { lng = it }, label = { Text("Longitude") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(value = notes, onValueChange = { notes = it }, label = { Text("Notes") }, modifier = Modifier.fillMaxWidth())

        error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        info?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }

        // Validation runs before any coroutine: name, address and city must be non-blank and both
        // trimmed coordinates must parse as doubles, so "51.5" passes and "" fails.
        Button(
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            onClick = {
                val latitude = lat.trim().toDoubleOrNull()
                val longitude = lng.trim().toDoubleOrNull()
                if (name.isBlank() || address.isBlank() || city.isBlank() || latitude == null || longitude == null) {
                    error = "Name, address, city and a valid position are required."
                    return@Button
                }
                scope.launch {
                    // The button is disabled only once this coroutine starts, and old messages are
                    // cleared so just this attempt's result shows.
                    busy = true
                    error = null
                    info = null
                    try {
                        // Blank area and notes are sent as null; unlike the edit form, no device
                        // location or facilities are included.
                        val res = api.service.submitMosque(
                            MosqueAddRequest(
                                name = name.trim(),
                                address = address.trim(),
                                city = city.trim(),
                                area = area.trim().ifBlank { null },
                                latitude = latitude,
                                longitude = longitude,
                                notes = notes.trim().ifBlank { null },
                            ),
                        )
                        // An error in the reply body takes precedence over its message; a null
                        // message falls back to the default thanks.
                        if (!res.error.isNullOrBlank()) {
                            error = res.error
                        } else {
                            info = res.message ?: "Thank you, the mosque was sent for review."
                        }
                    } catch (e: HttpException) {
                        // This clause sits before the general Exception clause so auth failures
                        // are recognised: 401 or 403 flips to the sign-in prompt, and other HTTP
                        // codes show as errors.
                        if (e.code() == 401 || e.code() == 403) needSignIn = true else error = e.apiMessage()
                    } catch (e: Exception) {
                        error = e.apiMessage()
                    } finally {
                        // Runs on every outcome, so the button comes back enabled.
                        busy = false
                    }
                }
            },
        ) {
            Text(if (busy) "Sending…" else "Submit")
        }
    }
}
