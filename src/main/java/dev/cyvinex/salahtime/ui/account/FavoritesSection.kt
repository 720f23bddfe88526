/*
 * Builds the favorites part of the account screen from the `favorites` state. It shows either a
 * hint or a list of cards, one per `FavoriteRow`. Each card has prayer text, an optional distance
 * and map link, a freshness dot or bell, and a notification switch. Every button and the switch
 * launch a coroutine on the caller's `scope`, which calls `reloadAccount` or
 * `updateNotificationSubscription` with the same group of `MutableState` holders so results are
 * written back into them. A change to `favorites.value` then recomposes this list.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the account's favorite mosques: an empty-state hint when there are none, otherwise
 * refresh buttons and one card per favorite. Every server action ends in an account reload, so
 * the shown state always comes from a fresh account fetch rather than local edits.
 */
@Composable
internal fun FavoritesSection(
    favorites: MutableState<List<FavoriteRow>>,
    scope: CoroutineScope,
    api: ApiClient,
    onProfileChanged: (String?) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    displayNameDraft: MutableState<String>,
    userLatLng: LatLng?,
    onOpenMosque: (String) -> Unit,
    onOpenMap: (String, Double, Double) -> Unit
) {
    // The list is read once, so one composition pass works from a single snapshot, and the read
    // subscribes this composable to later replacements of the list.
    val currentFavorites = favorites.value
    if (currentFavorites.isEmpty()) {
        Text(
            stringResource(R.string.favorites_empty_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
        )
    } else {
        // Each button takes `weight(1f)`, so the two split the row width evenly.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // The call runs in a coroutine on the passed `scope`, so the click returns
                        // at once, and outcomes arrive only through the states handed in.
                        reloadAccount(api, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
                    }
                },
                modifier = Modifier.weight(1f)
            ) { Text("Reload from server") }
            // This button launches the same `reloadAccount` call with the same arguments as the
            // one before it; only the label differs.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        reloadAccount(api, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
                    }
                },
                modifier = Modifier.weight(1f)
            ) { Text("Refresh account data") }
        }
        // A null `needsUpdate` or `anyPrayerNeedsUpdate` counts as false, because each flag must
        // equal true to count.
        currentFavorites.forEach { favorite ->
            val needsUpdate = favorite.needsUpdate == true || favorite.anyPrayerNeedsUpdate == true
            // A favorite with status "fresh" that also needs an update is not fresh, so it gets
            // the bell instead of the green dot.
            val fresh = favorite.freshnessStatus == "fresh" && !needsUpdate
            // Stale status only adds the "Refresh times" button and has no effect on the dot or
            // bell.
            val stale = favorite.freshnessStatus == "stale"
            val mosqueLat = favorite.latitude
            val mosqueLng = favorite.longitude
            // Haversine distance from the user's position, in km
            val distanceKm = if (mosqueLat == null || mosqueLng == null || userLatLng == null) null
            else {
                // This is the mean Earth radius. Example: two points one degree of latitude apart
                // on the same meridian give dLat ≈ 0.017453 rad and a ≈ 7.615e-5, which yields
                // about 111.2 km.
                val earthRadiusKm = 6371.0
                val dLat  = Math.toRadians(mosqueLat - userLatLng.latitude)
                val dLng  = Math.toRadians(mosqueLng - userLatLng.longitude)
                val lat1  = Math.toRadians(userLatLng.latitude)
                val lat2  = Math.toRadians(mosqueLat)
                val a = sin(dLat / 2) * sin(dLat / 2) +
                        cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
                // The `atan2(sqrt(a), sqrt(1 - a))` form gives the central angle, and `a` stays
                // within 0 to 1 for real coordinates.
                earthRadiusKm * 2 * atan2(sqrt(a), sqrt(1 - a))
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .border(1.dp, MaterialTheme.colorScheme.outline)
                    .padding(12.dp)
            ) {
                // A click anywhere in this top row opens the mosque by its `mosqueId`.
                Row(Modifier.fillMaxWidth().clickable { onOpenMosque(favorite.mosqueId) }, verticalAlignment = Alignment.Top) {
                    // `weight(1f)` lets the text column take the remaining width, so the
                    // fixed-size dot or bell on the right keeps its space.
                    Column(Modifier.weight(1f)) {
                        Text(
                            favorite.name,
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.SemiBold
                        )
                        // A blank string counts as absent, so whitespace-only prayer text draws no
                        // empty line.
                        val currentPrayer = favorite.currentPrayer?.takeIf { it.isNotBlank() }
                        if (currentPrayer != null) {
                            Text(
                                currentPrayer,
                                modifier = Modifier.padding(top = 4.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // The next prayer is shown by the same blank-filtering rule, but without
                        // the top padding used for the current prayer.
                        favorite.nextPrayer?.takeIf { it.isNotBlank() }?.let { nextPrayer ->
                            Text(
                                nextPrayer,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // The placeholder appears only when both the current and next prayer are
                        // null or blank, which matches the two filters above.
                        if (currentPrayer == null && favorite.nextPrayer.isNullOrBlank()) {
                            Text(
                                "Times not added yet",
                                modifier = Modifier.padding(top = 4.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                            )
                        }
                        Row(
                            modifier = Modifier.padding(top = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Distance is shown only when the mosque and the user both have
                            // coordinates.
                            if (distanceKm != null) {
                                // The value is rounded to one decimal, so 111.19 becomes "111.2
                                // km". `format` uses the default locale, so the decimal separator
                                // may be a comma.
                                Text(
                                    "%.1f km".format(distanceKm),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
                                )
                            }
                            // The map link needs only the mosque's coordinates, so it can appear
                            // even without a user location.
                            if (mosqueLat != null && mosqueLng != null) {
                                TextButton(
                                    onClick = { onOpenMap(favorite.mosqueId, mosqueLat, mosqueLng) }
                                ) { Text("View on map") }
                            }
                            // "Refresh times" reloads the whole account, not just this mosque.
                            if (stale) {
                                TextButton(
                                    onClick = {
                                        scope.launch {
                                            reloadAccount(api, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
                                        }
                                    }
                                ) { Text("Refresh times") }
                            }
                        }
                    }
                    when {
                        // This `when` has no else branch, so a favorite that is neither fresh nor
                        // in need of an update shows no indicator.
                        fresh -> Box(
                            Modifier
                                .padding(start = 8.dp, top = 6.dp)
                                .size(10.dp)
                                .clip(CircleShape)
                                .background(FreshGreen)
                        )
                        // The bell is reached only when `fresh` is false. Because `fresh` excludes
                        // `needsUpdate`, every favorite that needs an update lands here.
                        needsUpdate -> Icon(
                            Icons.Filled.Notifications,
                            contentDescription = "Times need updating",
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .size(20.dp),
                            tint = BellAmber
                        )
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Notifications", style = MaterialTheme.typography.bodySmall)
                    // The switch is controlled by the row's `notificationsEnabled`, with null
                    // shown as off. It keeps its old position until `favorites` receives a row
                    // with the new value.
                    Switch(
                        checked = favorite.notificationsEnabled == true,
                        onCheckedChange = { checked ->
                            scope.launch {
                                // The handler passes the favorite row, the requested checked value
                                // and all the shared states, so the subscription call can report
                                // loading, errors and refreshed data through them.
                                updateNotificationSubscription(api, favorite, checked, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
                            }
                        }
                    )
                }
            }
        }
    }
}
