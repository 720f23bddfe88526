/*
 * Holds one titled group of bullet labels for the about page.
 */
package dev.cyvinex.salahtime.ui.info

internal data class FeatureSection(
    val title: String,
    val items: List<String>,
)
