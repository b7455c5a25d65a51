/*
 * STAND-IN — not part of the app (see PeerConnectionFactory.kt). Stood in because the real class
 * reads PeerConnection.AdapterType, which the PeerConnection stand-in doesn't carry.
 */
package org.webrtc

class IceCandidate(
    @JvmField val sdpMid: String?,
    @JvmField val sdpMLineIndex: Int,
    @JvmField val sdp: String?,
) {
    override fun toString(): String = "$sdpMid:$sdpMLineIndex:$sdp"
}
