/*
 * Carries place suggestions, empty by default, plus an optional error message.
 */
package dev.cyvinex.salahtime.data

data class AutocompleteResponse(
  val suggestions: List<PlaceSuggestion> = emptyList(),
  val error: String? = null
)
