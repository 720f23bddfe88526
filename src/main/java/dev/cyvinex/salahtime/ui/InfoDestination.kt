/*
 * Wraps the info screen as a navigation destination whose contact action pushes the contact route
 * onto the shared controller's back stack.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.cyvinex.salahtime.ui.info.InfoScreen

internal class InfoDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // The "contact" route has to match a destination in the controller's graph, or
            // navigate throws.
            InfoScreen(
                onContact = { nav.navigate("contact") },
            )
    }
}
