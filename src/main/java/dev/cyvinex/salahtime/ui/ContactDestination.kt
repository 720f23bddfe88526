/*
 * Wraps the contact screen as a navigation destination, drawn by a callable object that gives the
 * screen a back action tied to the shared controller.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.cyvinex.salahtime.ui.info.ContactScreen

internal class ContactDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // Back pops the top entry of the controller's back stack, returning to whatever screen
            // opened this one.
            ContactScreen(
                onBack = { nav.popBackStack() },
            )
    }
}
