/*
 * Renders the place-search route, passing the API, the user's location and the query argument to
 * PlaceSearchScreen; going back increments searchHandoffTick and then pops the back stack.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import dev.cyvinex.salahtime.ui.search.PlaceSearchScreen
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.AppContainer
import androidx.compose.runtime.MutableIntState

class PlaceSearchDestination(
    val container: AppContainer,
    val nav: NavHostController,
    val userLatLng: MutableState<LatLng?>,
    val searchHandoffTick: MutableIntState,
)

@Composable
operator fun PlaceSearchDestination.invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    /**
     * A missing query argument opens the screen with an empty query.
     */
    val q = entry.arguments?.getString("query") ?: ""
    val api = container.api
    val user = readUserLatLng(userLatLng)
    val onBack = remember(nav) {
        {
            // The tick is incremented before the pop, so the change is made before the previous
            // entry is shown again.
            writeSearchHandoffTick(searchHandoffTick, readSearchHandoffTick(searchHandoffTick) + 1)
            nav.popBackStack()
            Unit
        }
    }
    PlaceSearchScreen(
        api = api,
        userLatLng = user,
        initialQuery = q,
        onBack = onBack,
    )
}
