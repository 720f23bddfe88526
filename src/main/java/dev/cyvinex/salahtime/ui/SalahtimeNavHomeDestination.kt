/*
 * Shows the home screen inside the navigation host, turning its callbacks into route strings and
 * passing shared state down. The caller owns the user location: HomeScreen gets the current value
 * and writes changes back through onUserLatLngChange. Both tick counters are read as plain ints,
 * so a change in the caller's MutableIntState recomposes this destination and hands HomeScreen the
 * new number.
 */
package dev.cyvinex.salahtime.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.AppContainer
import dev.cyvinex.salahtime.ui.home.HomeScreen

@Composable
internal fun SalahtimeNavHomeDestination(
    container: AppContainer,
    nav: NavHostController,
    userLatLng: MutableState<LatLng?>,
    searchHandoffTick: MutableIntState,
    mapFocusTick: MutableIntState,
    backStackEntry: NavBackStackEntry,
) {
    // The search query goes through Uri.encode so that spaces, & or ? in it can't break the
    // "search?query=" route; for example "al noor" becomes "al%20noor".
    HomeScreen(
        api = container.api,
        userLatLng = userLatLng.value,
        onUserLatLngChange = { userLatLng.value = it },
        onOpenMosque = { nav.navigate("mosque/$it") },
        onNavigateToAccount = { nav.navigate("account") },
        onNavigateToSearch = { q -> nav.navigate("search?query=${Uri.encode(q)}") },
        onAddMosque = { nav.navigate("submit") },
        onContactUs = { nav.navigate("contact") },
        searchHandoffTick = searchHandoffTick.intValue,
        mapFocusTick = mapFocusTick.intValue,
    )
}
