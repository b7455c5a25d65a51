/*
 * STAND-IN — not part of the app (see PeerConnectionFactory.kt): an audio source that captures
 * nothing.
 */
package org.webrtc

class AudioSource internal constructor() {
    /** Releases the source; there is nothing behind it to free. */
    fun dispose() = Unit
}
