/*
 * Provides a disposal result whose dispose call does nothing at all.
 */
package dev.cyvinex.salahtime.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
