/*
 * Bundles a label, centre coordinates and mosque summaries passed together.
 */
package dev.cyvinex.salahtime.data

data class CitySearchHandoff(
  val label: String,
  val centerLat: Double,
  val centerLng: Double,
  val mosques: List<MosqueSummary>
)
