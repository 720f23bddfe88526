/*
 * Renders the account route: it takes the API, session store and notification preferences from the
 * container, passes them with the user's location to AccountScreen, and supplies callbacks that
 * either navigate or write into state owned by the host. The show-on-map callback stores the
 * chosen mosque in UiSessionCache, bumps mapFocusTick and returns to home, while the profile
 * callback rewrites accountLabel.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import dev.cyvinex.salahtime.data.MapMosqueFocus
import dev.cyvinex.salahtime.data.UiSessionCache
import dev.cyvinex.salahtime.ui.account.AccountScreen
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.AppContainer
import androidx.compose.runtime.MutableIntState

/** Holds what the account route needs from the host; rendered by [invoke]. */
class AccountDestination(
    val container: AppContainer,
    val nav: NavHostController,
    val userLatLng: MutableState<LatLng?>,
    val mapFocusTick: MutableIntState,
    val accountLabel: MutableState<String>,
)

@Composable
operator fun AccountDestination.invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val api = container.api
    val sessionStore = container.sessionStore
    val notificationPrefs = container.notificationPrefs
    val user = readUserLatLng(userLatLng)
    /**
     * remember(nav) keeps each callback the same instance across recompositions until the
     * controller changes.
     */
    val onMosque = remember(nav) { { id: String -> nav.navigate("mosque/$id") } }
    val onPrivacy = remember(nav) { { nav.navigate("privacy") } }
    val onSubmit = remember(nav) { { nav.navigate("submit") } }
    val onMapFocus = remember(nav) {
        { mosqueId: String, lat: Double, lng: Double ->
            UiSessionCache.mapMosqueFocus = MapMosqueFocus(mosqueId, lat, lng)
            writeMapFocusTick(mapFocusTick, readMapFocusTick(mapFocusTick) + 1)
            // launchSingleTop avoids stacking a second home entry, and popUpTo clears everything
            // above the start destination while saving its state.
            nav.navigate("home") {
                launchSingleTop = true
                popUpTo(nav.graph.startDestinationId) { saveState = true }
            }
            Unit
        }
    }
    val onAccountLabel = remember {
        { raw: String? ->
            // Blank names fall back to "Account"; long ones are shortened with an ellipsis
            val label = if (raw.isNullOrBlank()) "Account" else if (raw.length > 16) raw.take(14) + "\u2026" else raw
            writeAccountLabel(accountLabel, label)
        }
    }
    AccountScreen(
        api = api,
        sessionStore = sessionStore,
        notificationPrefs = notificationPrefs,
        userLatLng = user,
        onOpenMosque = onMosque,
        onOpenPrivacy = onPrivacy,
        onOpenSubmit = onSubmit,
        onShowOnMap = onMapFocus,
        onProfileChanged = onAccountLabel,
    )
}
