/*
 * Effect cleanup that stops the incoming-call vibration when its effect ends; a null vibrator does
 * nothing and any exception from cancel is swallowed.
 */
package org.d32.sag.ui.call

import android.os.Vibrator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class IncomingCallVibrationDispose(
    private val scope: DisposableEffectScope,
    private val vibrator: Vibrator?
) : DisposableEffectResult {
    override fun dispose() {
        with(scope) {
            runCatching { vibrator?.cancel() }
        }
    }
}
