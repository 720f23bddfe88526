/*
 * Wraps the privacy screen as a navigation destination, drawn by a callable object whose back
 * action pops the shared controller's back stack.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.cyvinex.salahtime.ui.privacy.PrivacyScreen

internal class PrivacyDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // On an already empty stack, popBackStack pops nothing and just returns false.
            PrivacyScreen(
                onBack = { nav.popBackStack() },
            )
    }
}
