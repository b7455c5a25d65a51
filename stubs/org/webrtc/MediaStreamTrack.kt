/*
 * STAND-IN — not part of the app (see PeerConnectionFactory.kt): a track that only keeps its id and
 * enabled flag.
 */
package org.webrtc

open class MediaStreamTrack internal constructor(private val id: String) {
    @Volatile
    private var enabled = true

    fun id(): String = id

    fun enabled(): Boolean = enabled

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
}
