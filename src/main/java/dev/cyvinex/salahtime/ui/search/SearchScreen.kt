/*
 * Provides a place-search screen with debounced autocomplete. Each edit to the text field goes
 * through fetchSuggestions, which drops any pending request, waits 280 ms and then asks the
 * autocomplete service for suggestions near the user or near LocationHelper.WORLD_CENTER. Tapping
 * a suggestion runs pickSuggestion, which does a full search for that place. It stores the chosen
 * center and its mosques in UiSessionCache.citySearchHandoff and then calls onBack. The query,
 * suggestions, loading, error and debounceJob state is shared between the two functions and the
 * layout below.
 */
package dev.cyvinex.salahtime.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.CitySearchHandoff
import dev.cyvinex.salahtime.data.LocationHelper
import dev.cyvinex.salahtime.data.PlaceSuggestion
import dev.cyvinex.salahtime.data.UiSessionCache

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaceSearchScreen(
    api: ApiClient,
    userLatLng: LatLng?,
    initialQuery: String,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on initialQuery, so when a different initialQuery arrives the field resets to it and
    // drops what the user typed.
    var query by remember(initialQuery) { mutableStateOf(initialQuery) }
    var suggestions by remember { mutableStateOf<List<PlaceSuggestion>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the only pending autocomplete coroutine, so each new call can cancel the one before
    // it.
    var debounceJob by remember { mutableStateOf<Job?>(null) }

    // Any earlier pending request is cancelled first. A query whose trimmed length is below 2
    // clears the list without a network call, so " a " (trimmed to "a") shows nothing.
    fun fetchSuggestions(q: String) {
        debounceJob?.cancel()
        error = null
        if (q.trim().length < 2) {
            suggestions = emptyList()
            return
        }
        debounceJob = scope.launch {
            // Debounce keystrokes before querying autocomplete.
            delay(280)
            try {
                val center = userLatLng ?: LocationHelper.WORLD_CENTER
                val res = api.service.autocomplete(
                    q = q.trim(),
                    lat = center.latitude,
                    lng = center.longitude,
                )
                suggestions = res.suggestions
            } catch (e: Exception) {
                // The list is also emptied when the job is cancelled, though a newer job may fill
                // it again.
                suggestions = emptyList()
                // A cancelled request was replaced by a newer keystroke; only real failures show.
                if (e !is CancellationException) error = e.message ?: "Search failed"
            }
        }
    }

    // On first composition this effect and the query effect both call fetchSuggestions with the
    // same text. The second call cancels the job the first one launched, so only one request goes
    // out.
    LaunchedEffect(initialQuery) {
        if (initialQuery.isNotBlank()) fetchSuggestions(initialQuery)
    }

    // Runs on every change to query, which makes each keystroke restart the debounce.
    LaunchedEffect(query) {
        fetchSuggestions(query)
    }

    fun pickSuggestion(s: PlaceSuggestion) {
        // Prefers the full description, then the main text, then the typed query as the search
        // text.
        val label = s.description ?: s.mainText ?: query
        scope.launch {
            loading = true
            error = null
            // Emptying the list hides stale suggestions, and the spinner takes their place while
            // the search runs.
            suggestions = emptyList()
            try {
                val center = userLatLng ?: LocationHelper.WORLD_CENTER
                val res = api.service.search(
                    q = label,
                    lat = center.latitude,
                    lng = center.longitude,
                    userLat = userLatLng?.latitude,
                    userLng = userLatLng?.longitude,
                    placeId = s.placeId,
                )
                // A non-blank error string from the server is shown instead, and no handoff is
                // written.
                if (!res.error.isNullOrBlank()) {
                    error = res.error
                } else {
                    // Chooses the center in this order: the server's searchCenter, then the first
                    // mosque, then the center used for the request. With no searchCenter, no
                    // mosques and a null userLatLng, the result is WORLD_CENTER.
                    val selected = res.searchCenter?.let {
                        LatLng(it.lat, it.lng)
                    } ?: if (res.mosques.isNotEmpty()) {
                        LatLng(res.mosques.first().latitude, res.mosques.first().longitude)
                    } else {
                        center
                    }
                    // The handoff is written before onBack, so the screen returned to can read it
                    // when it appears.
                    UiSessionCache.citySearchHandoff = CitySearchHandoff(
                        label = label,
                        centerLat = selected.latitude,
                        centerLng = selected.longitude,
                        mosques = res.mosques,
                    )
                    onBack()
                }
            } catch (e: Exception) {
                error = e.message ?: "Search failed"
            } finally {
                // Clears loading on every outcome: server error, success or thrown exception.
                loading = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Place search") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("←")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = {
                    query = it
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                label = { Text("Search place or mosque") },
                singleLine = true,
            )
            Text(
                "Pick a place to search nearby mosques (500 m view).",
                modifier = Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodySmall,
            )
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 8.dp))
            }
            // While loading, the spinner replaces the no-results message, which would otherwise
            // show because suggestions were cleared; an error replaces it too.
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            } else if (suggestions.isEmpty() && query.trim().length >= 2 && error == null) {
                Text(
                    "No places found. Try a different spelling.",
                    modifier = Modifier.padding(8.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Weight lets the list take the height left in the Column after the field and
            // messages.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(
                    suggestions,
                    key = { s -> s.placeId ?: s.description ?: s.mainText ?: "" },
                ) { s ->
                    val label = buildList {
                        s.mainText?.let { add(it) }
                        s.secondaryText?.let { add(it) }
                    }.joinToString(" · ").ifBlank { s.description ?: "" }
                    Text(
                        text = label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { pickSuggestion(s) }
                            .padding(vertical = 12.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}
