package dev.cyvinex.salahtime.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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

@Composable
fun SalahtimeNav(container: AppContainer) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Drops any query suffix and everything after the first slash, so "search?query={query}"
    // becomes "search" and "mosque/{id}/edit" becomes "mosque". Mosque detail and edit screens
    // therefore match neither set and show no tabs and no top bar.
    val route = backStackEntry?.destination?.route?.substringBefore("?")?.substringBefore("/")
    val showTabs = route in TAB_ROUTES
    val showTopBar = route in TOP_BAR_ROUTES

    val context = LocalContext.current
    // This cast throws if the application object is not a SalahtimeApp. The network monitor lives
    // on it rather than on the container.
    val app = context.applicationContext as SalahtimeApp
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
    // Keyed on Unit, so this runs once per composition of the nav host, not on every route change.
    LaunchedEffect(Unit) {
        // Any failure of the call is swallowed, and the label keeps the localized default set
        // above. Unauthenticated responses use the literal "Account" instead of the resource
        // string.
        runCatching {
            val s = container.api.service.me()
            accountLabel.value = if (s.authenticated) {
                val n = s.user?.displayName?.trim().orEmpty()
                // Names of up to 16 characters are shown whole. A longer name keeps its first 14
                // characters plus an ellipsis, so a 20-character name becomes 15 characters. A
                // blank name falls back to "Account".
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
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                            titleContentColor = MaterialTheme.colorScheme.primary,
                        ),
                    )
                }
                // Sits outside the showTopBar check, so network status stays visible on every
                // route, including mosque screens.
                NetworkStatusBanner(networkQuality)
            }
        },
        bottomBar = {
            if (showTabs) {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    val items = listOf(
                        Triple("home", "Map", Icons.Filled.Place),
                        Triple("account", accountLabel.value, Icons.Filled.AccountCircle),
                    )
                    // Tab labels are upper-cased at display time, so the stored account label
                    // keeps its original case.
                    items.forEach { (tab, label, icon) ->
                        NavigationBarItem(
                            selected = route == tab,
                            onClick = {
                                if (route == tab) return@NavigationBarItem
                                if (tab == "account") {
                                    navController.navigate("account") {
                                        // Clears everything above home without saving it, so the
                                        // account tab always opens fresh. Home stays underneath,
                                        // and back from account returns to the map.
                                        popUpTo("home") { saveState = false; inclusive = false }
                                        restoreState = false
                                        // Prevents a second account entry when the current
                                        // destination is already account.
                                        launchSingleTop = true
                                    }
                                } else {
                                    navController.navigate("home") {
                                        // Removes entries above account and keeps account itself,
                                        // since inclusive is false. Nothing is saved, so
                                        // restoreState has nothing to bring back.
                                        popUpTo("account") { saveState = false; inclusive = false }
                                        restoreState = false
                                        launchSingleTop = true
                                    }
                                }
                            },
                            label = { Text(label.uppercase()) },
                            icon = { Icon(icon, contentDescription = null) },
                            colors = NavigationBarItemDefaults.colors(
                                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                            ),
                        )
                    }
                }
            }
        },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            // The update banner takes its natural height. The weight on the NavHost gives the
            // screens only the space that remains.
            AppUpdateBanner(container)
            NavHost(
                navController = navController,
                startDestination = "home",
                modifier = Modifier.weight(1f),
            ) {
            composable("home") {
                HomeScreen(
                    container = container,
                    onOpenSearch = { launchSearchDialog(container, userLatLng.value) { mosqueId, subId ->
                        val q = if (subId != null) "?sub=$subId" else ""
                        navController.navigate("mosque/$mosqueId$q")
                    } },
                    onOpenAccount = { navController.navigate("account") },
                    onOpenInfo = { navController.navigate("info") },
                    onOpenMosque = { id, sub ->
                        val q = if (sub != null) "?sub=$sub" else ""
                        navController.navigate("mosque/$id$q")
                    },
                    onAdvancedSearchRequested = {
                        searchHandoffTick.intValue += 1
                    },
                    onLocationAcquired = { userLatLng.value = it },
                    focusTick = mapFocusTick.intValue,
                )
            }
            // The account screen receives the same mapFocusTick as home, so adding a mosque
            // refocuses both maps.
            composable("account") {
                AccountScreen(
                    container = container,
                    onJumpToMosque = { id -> navController.navigate("mosque/$id") },
                    onOpenMosque = { id, sub ->
                        val q = if (sub != null) "?sub=$sub" else ""
                        navController.navigate("mosque/$id$q")
                    },
                    onOpenInfo = { navController.navigate("info") },
                    onOpenPrivacy = { navController.navigate("privacy") },
                    onOpenContact = { navController.navigate("contact") },
                    onAdvancedSearch = {
                        // Switch to the home tab.
                        navController.navigate("home") {
                            popUpTo("account") { saveState = false; inclusive = false }
                            restoreState = false
                            launchSingleTop = true
                        }
                    },
                    onAddMosqueOnMap = {
                        navController.navigate("home") {
                            popUpTo("account") { saveState = false; inclusive = false }
                            restoreState = false
                            launchSingleTop = true
                        }
                    },
                    onLocationAcquired = { userLatLng.value = it },
                    onMosqueAdded = { mosqueId ->
                        mapFocusTick.intValue += 1
                        navController.navigate("mosque/$mosqueId")
                    },
                    onAccountLabelChanged = { accountLabel.value = it },
                    focusTick = mapFocusTick.intValue,
                )
            }
            // The default of "" lets a plain "search" route match here. The top bar and the mosque
            // screen both navigate that way.
            composable(
                "search?query={query}",
                arguments = listOf(navArgument("query") {
                    type = NavType.StringType
                    defaultValue = ""
                }),
            ) { entry ->
                val q = entry.arguments?.getString("query").orEmpty()
                // Reads userLatLng.value during composition, so a new location recomposes the
                // search screen with it.
                SearchScreen(
                    container = container,
                    initialQuery = q,
                    userLatLng = userLatLng.value,
                    onOpenMosque = { id, sub ->
                        val query = if (sub != null) "?sub=$sub" else ""
                        navController.navigate("mosque/$id$query")
                    },
                    onOpenSubmit = { navController.navigate("submit") },
                    onShowOnMap = {
                        searchHandoffTick.intValue += 1
                        navController.popBackStack("home", inclusive = false)
                    },
                    onBack = { navController.popBackStack() },
                )
            }
            // Done and back both pop just this entry, returning to whichever screen opened the
            // form.
            composable("submit") {
                SubmitMosqueScreen(
                    container = container,
                    onDone = { navController.popBackStack() },
                    onBack = { navController.popBackStack() },
                    requestLocation = userLatLng.value,
                )
            }
            composable("privacy") {
                PrivacyScreen(onBack = { navController.popBackStack() })
            }
            composable("info") {
                dev.cyvinex.salahtime.ui.info.InfoScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            composable("contact") {
                dev.cyvinex.salahtime.ui.contact.ContactScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            // Nearby mosques push another detail entry on top, so back walks through each mosque
            // that was viewed.
            composable(
                "mosque/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { entry ->
                MosqueDetailScreen(
                    container = container,
                    mosqueId = entry.arguments?.getString("id").orEmpty(),
                    // Read `?sub=<id>` so the home/account map +results page
                    // can deep-link directly to a specific salah time.
                    highlightSubId = entry.arguments?.getString("sub")?.takeIf { it.isNotBlank() },
                    userLatLng = userLatLng.value,
                    onBack = { navController.popBackStack() },
                    onJumpToMosque = { nearbyId ->
                        navController.navigate("mosque/$nearbyId")
                    },
                    onOpenSearch = {
                        // Hands off to the top-bar Search.
                        navController.navigate("search")
                    },
                    onOpenEdit = { id -> navController.navigate("mosque/$id/edit") },
                    focusTick = mapFocusTick.intValue,
                )
            }
            composable(
                "mosque/{id}/edit",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { entry ->
                val id = entry.arguments?.getString("id").orEmpty()
                // The edit route nests under the mosque's id, so saving can pop back to that
                // mosque's detail entry.
                EditMosqueScreen(
                    container = container,
                    mosqueId = id,
                    userLatLng = userLatLng.value,
                    onBack = { navController.popBackStack() },
                    onSaved = { savedId ->
                        // Pop the edit screen back to the mosque's detail screen.
                        navController.popBackStack("mosque/$savedId", inclusive = false)
                    },
                )
            }
            }
        }
    }
}
