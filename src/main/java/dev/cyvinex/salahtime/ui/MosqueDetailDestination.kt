/*
 * Renders a mosque's detail route: it reads the mosque id from the back-stack arguments and passes
 * it, the API, session store and user location to MosqueDetailScreen, along with callbacks for
 * back, edit, account and show-on-map. The show-on-map callback stores the focus in
 * UiSessionCache, increments mapFocusTick and then navigates to home, keeping a single home entry.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import dev.cyvinex.salahtime.data.MapMosqueFocus
import dev.cyvinex.salahtime.data.UiSessionCache
import dev.cyvinex.salahtime.ui.mosque.MosqueDetailScreen
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.AppContainer
import androidx.compose.runtime.MutableIntState

class MosqueDetailDestination(
    val container: AppContainer,
    val nav: NavHostController,
    val userLatLng: MutableState<LatLng?>,
    val mapFocusTick: MutableIntState,
)

@Composable
operator fun MosqueDetailDestination.invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    /**
     * Without an id argument the route renders nothing.
     */
    val id = entry.arguments?.getString("id") ?: return
    val api = container.api
    val sessionStore = container.sessionStore
    val user = readUserLatLng(userLatLng)
    /**
     * popBackStack returns a Boolean, and the trailing Unit makes the lambda's result Unit.
     */
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    /**
     * Keyed on id as well, so the edit route always targets the mosque shown.
     */
    val onEdit = remember(nav, id) { { nav.navigate("mosque/$id/edit") } }
    val onAccount = remember(nav) { { nav.navigate("account") } }
    val onMapFocus = remember(nav) {
        { mosqueId: String, lat: Double, lng: Double ->
            UiSessionCache.mapMosqueFocus = MapMosqueFocus(mosqueId, lat, lng)
            writeMapFocusTick(mapFocusTick, readMapFocusTick(mapFocusTick) + 1)
            nav.navigate("home") {
                launchSingleTop = true
                popUpTo(nav.graph.startDestinationId) { saveState = true }
            }
            Unit
        }
    }
    MosqueDetailScreen(
        mosqueId = id,
        api = api,
        sessionStore = sessionStore,
        userLatLng = user,
        onBack = onBack,
        onEdit = onEdit,
        onOpenAccount = onAccount,
        onShowOnMap = onMapFocus,
    )
}
