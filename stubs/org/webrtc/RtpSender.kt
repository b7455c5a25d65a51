/*
 * STAND-IN — not part of the app (see PeerConnectionFactory.kt): what PeerConnection.addTrack
 * returns; nothing on it is called.
 */
package org.webrtc

class RtpSender internal constructor()
