/*
 * Wraps the mosque submission screen as a navigation destination, passing it the API and session
 * store from the shared app container and the current user position held in mutable state. Back
 * pops the stack, and the account action pushes the account route.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.AppContainer
import dev.cyvinex.salahtime.ui.submit.SubmitMosqueScreen

internal class SubmitMosqueDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val userLatLng: MutableState<LatLng?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // Reading userLatLng.value during composition makes a change to the position recompose
            // this destination with the new value.
            SubmitMosqueScreen(
                api = container.api,
                sessionStore = container.sessionStore,
                userLocation = userLatLng.value,
                onBack = { nav.popBackStack() },
                onOpenAccount = { nav.navigate("account") },
            )
    }
}
