/*
 * Builds the app's root navigation shell: a Scaffold whose top bar, bottom tabs and content all
 * depend on the route of the current back-stack entry. That route is cut down to its first path
 * segment, so it can be checked against TAB_ROUTES and TOP_BAR_ROUTES. The user location, the two
 * tick counters and the account label are created once here and handed to the destinations, so
 * screens signal each other by writing these shared states. The account label is filled by a
 * single API call when this composable first enters composition.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.AppContainer
import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.SalahtimeApp
import dev.cyvinex.salahtime.ui.updates.AppUpdateBanner

// Top-level routes that show the bottom nav tabs.
private val TAB_ROUTES = setOf("home", "account")

// Routes that get the global top app bar.
private val TOP_BAR_ROUTES = setOf(
    "home",
    "account",
    "search",
    "submit",
    "privacy",
    "info",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SalahtimeNav(container: AppContainer) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // The route is the registered pattern, not the concrete path, so "search?query={query}"
    // becomes "search" and "mosque/{id}/edit" becomes "mosque". "mosque" and "contact" are in
    // neither set, so those screens get no top bar and no tabs. Before the first entry exists the
    // route is null, which also matches neither set.
    val route = backStackEntry?.destination?.route?.substringBefore("?")?.substringBefore("/")
    val showTabs = route in TAB_ROUTES
    val showTopBar = route in TOP_BAR_ROUTES

    val context = LocalContext.current
    // This requires the application object to be a SalahtimeApp, because the cast throws for any
    // other Application type.
    val app = context.applicationContext as SalahtimeApp
    // Collecting the monitor's state here recomposes the banner whenever the quality changes, on
    // every route.
    val networkQuality by app.networkMonitor.quality.collectAsState()

    // Last-known user location, shared across the screens.
    val userLatLng = remember { mutableStateOf<LatLng?>(null) }

    // Shared tick between the home and search screens, used to hand a search
    // over to the home map.
    val searchHandoffTick = remember { mutableIntStateOf(0) }
    // Bumped to make the maps refocus on a newly added mosque.
    val mapFocusTick = remember { mutableIntStateOf(0) }

    // Bottom-nav account label: "Account" when logged out, the user's
    // (truncated) display name when logged in. Fetched once here; the account
    // screen can update it afterwards.
    val accountLabel = remember { mutableStateOf(context.getString(R.string.nav_account)) }
    // With the Unit key, the effect runs once while SalahtimeNav stays composed and is not
    // restarted by recomposition. runCatching swallows any failed call, so the label keeps the
    // string-resource default.
    LaunchedEffect(Unit) {
        runCatching {
            val s = container.api.service.me()
            accountLabel.value = if (s.authenticated) {
                val n = s.user?.displayName?.trim().orEmpty()
                // Names of 16 characters or fewer are kept whole. A 20-character name becomes its
                // first 14 characters plus "…", giving 15 characters. A blank name, like a
                // logged-out user, gets the literal "Account" rather than the resource string.
                if (n.isNotEmpty()) if (n.length <= 16) n else n.take(14) + "…" else "Account"
            } else {
                "Account"
            }
        }
    }

    Scaffold(
        topBar = {
            Column {
                if (showTopBar) {
                    TopAppBar(
                        title = {},
                        actions = {
                            IconButton(onClick = { navController.navigate("search") }) {
                                Icon(
                                    Icons.Filled.Search,
                                    contentDescription = "Search",
                                )
                            }
                            SalahtimeNavTopBarActions(navController)
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                            titleContentColor = MaterialTheme.colorScheme.primary,
                        ),
                    )
                }
                // The network banner sits under the top-bar slot, so it still shows on routes
                // where showTopBar is false.
                NetworkStatusBanner(networkQuality)
            }
        },
        bottomBar = {
            if (showTabs) {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    // The stripped route is passed through so that tab selection matches "home" or
                    // "account" regardless of arguments.
                    SalahtimeNavNavigationBarItems(route, navController, accountLabel.value)
                }
            }
        },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            // The update banner takes its own height above the NavHost, and weight(1f) gives the
            // NavHost all the remaining space.
            AppUpdateBanner(container)
            NavHost(
                navController = navController,
                startDestination = "home",
                modifier = Modifier.weight(1f),
            ) {
            composable("home") { entry ->
                SalahtimeNavHomeDestination(
                    container = container,
                    nav = navController,
                    userLatLng = userLatLng,
                    searchHandoffTick = searchHandoffTick,
                    mapFocusTick = mapFocusTick,
                    backStackEntry = entry,
                )
            }
            // The account screen receives the same mapFocusTick as home, so showing a favourite on
            // the map refocuses the home map.
            composable("account") { entry ->
                AccountDestination(container, navController, userLatLng, mapFocusTick, accountLabel)(this, entry)
            }
            // Because the query has an empty-string default, the top bar's plain
            // navigate("search") still resolves to this pattern. Each destination factory's result
            // is invoked with the composable scope and its back-stack entry.
            composable(
                "search?query={query}",
                arguments = listOf(navArgument("query") {
                    type = NavType.StringType
                    defaultValue = ""
                }),
            ) { entry ->
                PlaceSearchDestination(container, navController, userLatLng, searchHandoffTick)(this, entry)
            }
            composable("submit") { entry ->
                SubmitMosqueDestination(container, navController, userLatLng)(this, entry)
            }
            // Privacy, info and contact receive only the nav controller. Of the three, only
            // contact is missing from TOP_BAR_ROUTES.
            composable("privacy") { entry ->
                PrivacyDestination(navController)(this, entry)
            }
            composable("info") { entry ->
                InfoDestination(navController)(this, entry)
            }
            composable("contact") { entry ->
                ContactDestination(navController)(this, entry)
            }
            // The id is declared as a string argument, so the detail screen reads it from the
            // entry's arguments as text.
            composable(
                "mosque/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { entry ->
                MosqueDetailDestination(container, navController, userLatLng, mapFocusTick)(this, entry)
            }
            composable(
                "mosque/{id}/edit",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { entry ->
                // The edit route nests under the mosque's id, so back returns to that mosque's
                // detail entry.
                SuggestEditDestination(container, navController, userLatLng)(this, entry)
            }
            }
        }
    }
}
