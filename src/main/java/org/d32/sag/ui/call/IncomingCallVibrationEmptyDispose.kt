/*
 * A no-op DisposableEffectResult: disposing it stops no vibration.
 */
package org.d32.sag.ui.call

import androidx.compose.runtime.DisposableEffectResult

private class IncomingCallVibrationEmptyDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
