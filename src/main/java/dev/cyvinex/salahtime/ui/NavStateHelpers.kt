/*
 * Each function reads or writes exactly one Compose state holder shared by the navigation host and
 * its destinations. A write recomposes whatever read that holder. The tick values are plain Int
 * counters, and these helpers only read or assign them.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng

// Reads and writes of the state SalahtimeNav shares with the destinations.

internal fun readUserLatLng(userLatLng: MutableState<LatLng?>): LatLng? = userLatLng.value

internal fun readMapFocusTick(mapFocusTick: MutableIntState): Int = mapFocusTick.intValue

internal fun writeMapFocusTick(mapFocusTick: MutableIntState, value: Int) {
    mapFocusTick.intValue = value
}

internal fun readSearchHandoffTick(searchHandoffTick: MutableIntState): Int = searchHandoffTick.intValue

internal fun writeSearchHandoffTick(searchHandoffTick: MutableIntState, value: Int) {
    searchHandoffTick.intValue = value
}

internal fun writeAccountLabel(accountLabel: MutableState<String>, label: String) {
    accountLabel.value = label
}
