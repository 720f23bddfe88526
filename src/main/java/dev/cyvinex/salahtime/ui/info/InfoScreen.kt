/*
 * Renders the app's about page as one scrolling column: a heading, two muted description lines, a
 * contact block whose button hands off to the caller's onContact, and then one block per entry of
 * a fixed feature list. The feature text sits in a private top-level list of FeatureSection
 * values, so the page keeps no state of its own beyond the scroll position, which is remembered
 * across recompositions. Only the contact heading, the support address and the button label come
 * from string resources; all other text is literal English. Sections and their items appear in the
 * order they are listed.
 */
package dev.cyvinex.salahtime.ui.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.cyvinex.salahtime.R

/**
 * Built once at file load and never changed; list order is display order, and each section becomes
 * its own block below the contact area.
 */
private val FEATURE_SECTIONS =
    listOf(
        FeatureSection(
            title = "Discover mosques",
            items =
                listOf(
                    "Map of nearby mosques centered on your location or a searched place",
                    "List of mosques in the current map view with distance from you",
                    "Guest browsing with a limited radius; signed-in users see a wider area",
                    "My location centers the map at zoom 16",
                    "Search by mosque name, area, or city",
                    "Salah filter chips and directions in your maps app",
                ),
        ),
        FeatureSection(
            title = "Prayer times on the map",
            items =
                listOf(
                    "Markers and list show mosque-specific prayer times",
                    "Fresh vs needs-update styling for stale schedules",
                    "After you update a time, discovery data refreshes",
                ),
        ),
        FeatureSection(
            title = "Mosque details & updates",
            items =
                listOf(
                    "Full schedule, Jum'ah, and women’s prayer notes",
                    "Update times while near the mosque when signed in",
                    "Location-based allowed windows (Fajr AM, Dhuhr midday, …)",
                    "Weekly seasonal envelopes keep ranges accurate",
                    "Admins can update any prayer any number of times",
                ),
        ),
        FeatureSection(
            title = "Accounts & community",
            items =
                listOf(
                    "Google, email, or phone sign-in",
                    "Favourites, suggest mosque, privacy controls",
                    "Admin notifications for moderators",
                ),
        ),
        FeatureSection(
            title = "Apps",
            items =
                listOf(
                    "Web / PWA and this native Android app",
                    "Dark and light themes",
                ),
        ),
    )

/**
 * Scrollable about page; onContact is the only action and defaults to a no-op, so a caller that
 * omits it gets a contact button that does nothing.
 */
@Composable
fun InfoScreen(onContact: () -> Unit = {}) {
    // verticalScroll comes before padding, so the 16dp inset scrolls with the content instead of
    // framing it, and the 20dp spacing separates the header lines, the contact block and every
    // feature section alike.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Text(
            text = "About Salahtime",
            style = MaterialTheme.typography.headlineSmall,
        )
        // Secondary lines use onSurface at 75% alpha so they read as muted against the heading,
        // while the contact note and feature bullets below use 80%.
        Text(
            text = "Salahtime, version 3.1.1-playtesting. Built by Example Studio.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text =
                "Find nearby mosques, see congregation times, and help keep schedules accurate for the ummah.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Groups the contact heading, note and button with tighter 8dp spacing so they read as one
        // unit inside the 20dp outer spacing.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
                    Text(
                        text = stringResource(R.string.contact_title),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The support address is resolved from resources during composition and
                    // spliced into an otherwise literal sentence.
                    Text(
                        text =
                            "Questions, bug reports, or feedback — email ${stringResource(R.string.contact_email_support)}, " +
                                "or open Contact us from the top bar or the banner on Home.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The click goes straight to onContact, and this screen does no navigation of
                    // its own.
                    Button(onClick = onContact) {
                        Text(stringResource(R.string.contact_cta))
                    }
                }

                // Each section is a sibling of the contact block in the outer column, not nested
                // inside it.
                FEATURE_SECTIONS.forEach { section ->
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            text = section.title,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Items are drawn as plain bullet-prefixed Text rows, so a section with an
                        // empty list would show only its title.
                        section.items.forEach { label ->
                            Text(
                                text = "• $label",
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
    }
}
