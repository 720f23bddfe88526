/*
 * Draws the Home and Account bottom-bar items and picks which one is highlighted from the current
 * route string. Both items navigate with the same options. They pop back to the graph's start
 * destination and save the popped state, reuse the top entry if it is already the target, and
 * restore any state saved for that target. Switching tabs this way keeps each tab's screens
 * instead of stacking copies.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavHostController

/**
 * Bottom navigation: Home and Account.
 */
@Composable
internal fun RowScope.SalahtimeNavNavigationBarItems(
    route: String?,
    nav: NavHostController,
    accountLabel: String,
) {
    // Selection is an exact string match, so a route such as "mosque/5", or a null route,
    // highlights neither item.
    val homeSelected = route == "home"
    val accountSelected = route == "account"
    NavigationBarItem(
        selected = homeSelected,
        onClick = {
            nav.navigate("home") {
                // Without launchSingleTop, tapping Home while it is already on top would push a
                // second copy.
                launchSingleTop = true
                restoreState = true
                // Popping to the start destination stops the back stack from growing with each
                // tap. saveState stores the popped screens so restoreState can bring them back
                // when the user returns to this tab.
                popUpTo(nav.graph.startDestinationId) { saveState = true }
            }
        },
        icon = { Icon(Icons.Default.Home, contentDescription = "Home") },
        label = { Text("Home") },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = MaterialTheme.colorScheme.primary,
            selectedTextColor = MaterialTheme.colorScheme.primary,
        ),
    )
    // accountLabel serves as both the visible text and the icon's content description. It is kept
    // to one line with an ellipsis so a long label can't wrap inside the bar.
    NavigationBarItem(
        selected = accountSelected,
        onClick = {
            nav.navigate("account") {
                launchSingleTop = true
                restoreState = true
                popUpTo(nav.graph.startDestinationId) { saveState = true }
            }
        },
        icon = { Icon(Icons.Default.Person, contentDescription = accountLabel) },
        label = {
            Text(
                accountLabel,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = MaterialTheme.colorScheme.primary,
            selectedTextColor = MaterialTheme.colorScheme.primary,
        ),
    )
}
