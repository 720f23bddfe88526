/*
 * Shows the screen for editing one prayer's schedule at a mosque: a back button above a
 * ScheduleUpdatePanel that starts from the prefilled adhan and jamaah times. The caller owns all
 * state as MutableState holders, and this composable only writes to them. After a successful
 * update, the panel calls onSuccess, which clears the seed times and launches loadMosqueDetail.
 * That call refills the loading, error, mosque and permission states the caller reads.
 */
package dev.cyvinex.salahtime.ui.mosque

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MosqueDetail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The panel uses mosque only for its name. The favorite, notify and permission holders are never
 * read here; they are passed through so a reload can refresh them.
 */
@Composable
internal fun MosqueDetailContent(
    mosqueId: String,
    prayer: String,
    api: ApiClient,
    mosque: MosqueDetail,
    userLatLng: LatLng?,
    scope: CoroutineScope,
    onNeedAccount: () -> Unit,
    editPrayer: MutableState<String?>,
    editSeedAdhan: MutableState<String?>,
    editSeedJamaah: MutableState<String?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    mosqueState: MutableState<MosqueDetail?>,
    canFavorite: MutableState<Boolean>,
    canUpdate: MutableState<Boolean>,
    isAdmin: MutableState<Boolean>,
    favorited: MutableState<Boolean>,
    notifyEnabled: MutableState<Boolean>,
) {
    // verticalScroll comes before padding, so the 16dp inset sits inside the scrolling content and
    // scrolls with it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Clearing only editPrayer leaves this screen but keeps the seed times and skips the
        // reload that the panel's onSuccess performs.
        TextButton(onClick = { editPrayer.value = null }) {
            // The arrow is prefixed to the localized back label each time this recomposes.
            Text(
                "← ${
                    stringResource(
                        R.string.button_back
                    )
                }"
            )
        }
        // Changing mosqueId or prayer discards the panel's remembered state, so it restarts from
        // the new initialPrayer and seeds instead of keeping the previous prayer's input.
        key(mosqueId, prayer) {
            // The seeds are read on every recomposition. After onSuccess nulls them, the panel
            // gets null seeds but keeps its state, because the key has not changed.
            ScheduleUpdatePanel(
                api = api,
                mosqueId = mosqueId,
                mosqueName = mosque.name,
                userLatLng = userLatLng,
                initialPrayer = prayer,
                seedAdhanTime = editSeedAdhan.value,
                seedJamaahTime = editSeedJamaah.value,
                onSuccess = {
                    // Stay in edit mode so the panel's answer message stays visible, and reload
                    // the mosque details behind it; the back button above returns to them.
                    editSeedAdhan.value = null
                    editSeedJamaah.value = null
                    scope.launch {
                        // The reload runs in the scope passed in, so its lifetime follows the
                        // caller rather than this panel.
                        loadMosqueDetail(
                            api,
                            mosqueId,
                            userLatLng,
                            loading,
                            error,
                            mosqueState,
                            canFavorite,
                            canUpdate,
                            isAdmin,
                            favorited,
                            notifyEnabled
                        )
                    }
                },
                onNeedAccount = onNeedAccount,
            )
        }
    }
}
