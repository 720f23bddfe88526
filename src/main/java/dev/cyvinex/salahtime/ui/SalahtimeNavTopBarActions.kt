/*
 * Adds About and Contact text buttons to a top bar's action row, and each one navigates to its
 * route. These calls pass no navigation options, so each tap pushes a new entry even when that
 * screen is already showing.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

@Composable
internal fun RowScope.SalahtimeNavTopBarActions(
    nav: NavHostController,
) {
    // contentPadding is narrower than the default so both text buttons fit beside a title.
    TextButton(
        onClick = { nav.navigate("info") },
        modifier = Modifier.semantics { contentDescription = "About" },
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    ) { Text("About") }
    // The semantics description "Contact us" gives screen readers a fuller phrase than the visible
    // "Contact".
    TextButton(
        onClick = { nav.navigate("contact") },
        modifier = Modifier.semantics { contentDescription = "Contact us" },
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    ) { Text("Contact") }
}
