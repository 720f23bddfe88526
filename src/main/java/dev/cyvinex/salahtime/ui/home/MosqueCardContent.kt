/*
 * Shows the schedule update panel for one mosque inside a scrollable card with a capped height.
 * The caller owns updateOpen, and both a successful update and the Close button set it to false.
 * Only the success path also calls onTimesChanged, so the caller can reload times.
 */
package dev.cyvinex.salahtime.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.model.LatLng

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.MosqueSummary
import dev.cyvinex.salahtime.ui.mosque.ScheduleUpdatePanel

@Composable
internal fun MosqueCardContent(
    mosque: MosqueSummary,
    updatePrayer: String,
    api: ApiClient,
    userLatLng: LatLng?,
    updateOpen: MutableState<Boolean>,
    onTimesChanged: () -> Unit,
    onNeedAccount: () -> Unit,
) {
    // Caps the card at 85% of the screen height, so an 800 dp screen gives 680 dp.
    val maxCardHeight = (LocalConfiguration.current.screenHeightDp * 0.85f).dp
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .heightIn(max = maxCardHeight),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        // The scroll sits inside the capped card, so content taller than the limit can still be
        // reached.
        Column(
            modifier = Modifier
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            // Keying on the mosque id and prayer throws away the panel's remembered state and
            // rebuilds it with the new initialPrayer whenever either one changes.
            key(mosque.id, updatePrayer) {
                ScheduleUpdatePanel(
                    api = api,
                    mosqueId = mosque.id,
                    mosqueName = mosque.name,
                    userLatLng = userLatLng,
                    initialPrayer = updatePrayer,
                    onSuccess = {
                        updateOpen.value = false
                        onTimesChanged()
                    },
                    onNeedAccount = onNeedAccount,
                )
            }
            // Closes the panel without calling onTimesChanged, unlike the panel's success
            // callback.
            TextButton(onClick = { updateOpen.value = false }) { Text("Close") }
        }
    }
}
