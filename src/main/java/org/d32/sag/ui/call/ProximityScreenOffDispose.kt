/*
 * Effect cleanup that releases the proximity screen-off wake lock when the effect ends. It
 * releases the lock only while it is held, skips a null lock, and swallows any exception from the
 * release.
 */
package org.d32.sag.ui.call

import android.os.PowerManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class ProximityScreenOffDispose(
    private val scope: DisposableEffectScope,
    private val wakeLock: PowerManager.WakeLock?
) : DisposableEffectResult {
    override fun dispose() {
        with(scope) {
            runCatching {
                if (wakeLock?.isHeld == true) {
                    wakeLock.release()
                }
            }
        }
    }
}
