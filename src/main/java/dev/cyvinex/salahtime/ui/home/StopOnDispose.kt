/*
 * Runs a supplied stop callback when the owning effect is disposed.
 */
package dev.cyvinex.salahtime.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class StopOnDispose(private val stop: () -> Unit) : DisposableEffectResult {
    override fun dispose() = stop()
}
