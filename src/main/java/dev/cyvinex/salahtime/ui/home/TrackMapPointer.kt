package dev.cyvinex.salahtime.ui.home

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Marks the map pointer as active from the first down until no pointer is pressed any more. */
internal suspend fun AwaitPointerEventScope.trackMapPointer(mapPointerActive: MutableState<Boolean>) {
    // This also accepts downs that were already consumed, so taps the map itself handles still
    // count as activity.
    awaitFirstDown(requireUnconsumed = false)
    setMapPointerActive(mapPointerActive, true)
    try {
        do {
            val event = awaitPointerEvent()
        } while (event.changes.any { it.pressed })
    } finally {
        // This runs in finally so the flag is cleared even when the gesture is cancelled.
        setMapPointerActive(mapPointerActive, false)
    }
}

private fun setMapPointerActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
