/*
 * STAND-IN — not part of the app (see PeerConnectionFactory.kt): an audio track that plays nothing.
 */
package org.webrtc

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id)
