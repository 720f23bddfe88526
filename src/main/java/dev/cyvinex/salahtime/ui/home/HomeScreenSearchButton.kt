/*
 * Draws a search icon button that, for a non-blank query, closes the suggestion dropdown and hands
 * the trimmed query to the place-search callback; it stays disabled while the query is blank or a
 * search is busy.
 */
package dev.cyvinex.salahtime.ui.home

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import dev.cyvinex.salahtime.data.PlaceSuggestion
import kotlinx.coroutines.Job

@Composable
internal fun HomeScreenSearchButton(
    focusManager: FocusManager,
    onOpenPlaceSearch: (String) -> Unit,
    searchQuery: MutableState<String>,
    suggestions: MutableState<List<PlaceSuggestion>>,
    debounceJob: MutableState<Job?>,
    suppressAutocomplete: MutableState<Boolean>,
    searchBusy: MutableState<Boolean>,
) {
    IconButton(
        onClick = {
            if (searchQuery.value.isNotBlank()) {
                // Runs before the callback so the suggestion state is settled when the search
                // opens.
                dismissSuggestions(focusManager, suggestions, debounceJob, suppressAutocomplete)
                onOpenPlaceSearch(searchQuery.value.trim())
            }
        },
        enabled = searchQuery.value.isNotBlank() && !searchBusy.value,
    ) {
        Text("🔎")
    }
}
