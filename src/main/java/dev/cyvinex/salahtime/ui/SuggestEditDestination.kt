/*
 * Renders the suggest-edit route for one mosque: it reads the mosque id from the back-stack
 * arguments and passes it with the API and user location to SuggestEditScreen, whose back callback
 * pops the back stack.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import dev.cyvinex.salahtime.ui.mosque.SuggestEditScreen
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.AppContainer

class SuggestEditDestination(
    val container: AppContainer,
    val nav: NavHostController,
    val userLatLng: MutableState<LatLng?>,
)

@Composable
operator fun SuggestEditDestination.invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    /**
     * With no id argument nothing is rendered.
     */
    val mosqueId = entry.arguments?.getString("id") ?: return
    val api = container.api
    val user = readUserLatLng(userLatLng)
    /**
     * The trailing Unit discards popBackStack's Boolean result.
     */
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    SuggestEditScreen(
        mosqueId = mosqueId,
        api = api,
        userLatLng = user,
        onBack = onBack,
    )
}
