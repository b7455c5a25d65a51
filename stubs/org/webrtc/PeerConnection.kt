/*
 * STAND-IN — not part of the app (see PeerConnectionFactory.kt): a peer connection without media.
 * createOffer/createAnswer answer with a session description built from its own local tracks,
 * setLocal/RemoteDescription report onSetSuccess, one host ICE candidate is handed out once the
 * local description is set, and the ICE state goes CHECKING → CONNECTED once both descriptions are
 * set. Callbacks run on the factory's signalling thread, as with the real engine.
 */
package org.webrtc

import java.util.concurrent.ExecutorService
import kotlin.random.Random

/**
 * Answers offers and answers with a generated audio-only SDP, hands out one loopback host
 * candidate once a local description is set, and reports CONNECTED as soon as both descriptions
 * are set, with every callback on the factory's signalling thread. Unlike real WebRTC, it never
 * uses the ICE servers in config, runs no connectivity checks on candidates passed to
 * addIceCandidate, and carries no media.
 */
class PeerConnection internal constructor(
    private val config: RTCConfiguration,
    private val observer: Observer,
    private val signalingThread: ExecutorService,
) {
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    interface Observer {
        fun onSignalingChange(newState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?)
    }

    class IceServer private constructor(
        @JvmField val urls: List<String>,
        @JvmField val username: String,
        @JvmField val password: String,
    ) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder {
                this.username = username
                return this
            }

            fun setPassword(password: String): Builder {
                this.password = password
                return this
            }

            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String): Builder = Builder(listOf(uri))
        }
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    private class LocalTrack(val track: MediaStreamTrack, val streamIds: List<String>)

    private val localTracks = mutableListOf<LocalTrack>()
    private val remoteCandidates = mutableListOf<IceCandidate>()
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private var iceState = IceConnectionState.NEW
    private var gathered = false
    private var closed = false
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var sessionVersion = 1
    private val iceUfrag = randomToken(4)
    private val icePwd = randomToken(24)

    @Synchronized
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        // Unlike real WebRTC, adding a track here never fires onRenegotiationNeeded.
        localTracks += LocalTrack(track, streamIds)
        return RtpSender()
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = signal {
        if (closed) observer.onCreateFailure("closed")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, buildSdp("actpass")))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = signal {
        when {
            closed -> observer.onCreateFailure("closed")
            remoteDescription?.type != SessionDescription.Type.OFFER ->
                observer.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.")
            else -> observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, buildSdp("active")))
        }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = signal {
        if (closed) {
            observer.onSetFailure("closed")
            return@signal
        }
        localDescription = sdp
        this.observer.onSignalingChange(
            if (sdp.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE
        )
        observer.onSetSuccess()
        gatherCandidates()
        connectIfReady()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = signal {
        if (closed) {
            observer.onSetFailure("closed")
            return@signal
        }
        remoteDescription = sdp
        this.observer.onSignalingChange(
            if (sdp.type == SessionDescription.Type.OFFER) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE
        )
        observer.onSetSuccess()
        connectIfReady()
    }

    /** Keeps a remote candidate; false before a remote description is set or after close. */
    @Synchronized
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed || remoteDescription == null) return false
        remoteCandidates += candidate
        return true
    }

    /** Stops the connection; no callback follows. */
    @Synchronized
    fun close() {
        closed = true
        iceState = IceConnectionState.CLOSED
    }

    /** Closes the connection and releases it, with the tracks its senders hold. */
    fun dispose() = close()

    /** Runs [block] on the signalling thread, holding this connection's lock. */
    private fun signal(block: () -> Unit) {
        signalingThread.execute { synchronized(this) { block() } }
    }

    private fun gatherCandidates() {
        if (gathered) return
        gathered = true
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        // The only candidate is a loopback address with a port from 40000 to 59999; for example, a
        // sessionId of 123456 gives 40000 + 3456 = 43456. Real WebRTC gathers candidates from
        // network interfaces and ICE servers instead.
        val port = 40000 + (sessionId % 20000).toInt()
        observer.onIceCandidate(
            IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host generation 0 ufrag $iceUfrag")
        )
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    private fun connectIfReady() {
        if (localDescription == null || remoteDescription == null || iceState != IceConnectionState.NEW) return
        // CONNECTED follows CHECKING at once, with no connectivity checks between them, unlike
        // real WebRTC.
        iceState = IceConnectionState.CHECKING
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        iceState = IceConnectionState.CONNECTED
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    /** An audio-only session description carrying this connection's local tracks. */
    private fun buildSdp(setup: String): String {
        val streams = localTracks.flatMap { it.streamIds }.distinct()
        val lines = mutableListOf(
            "v=0",
            "o=- $sessionId ${sessionVersion++} IN IP4 127.0.0.1",
            "s=-",
            "t=0 0",
            "a=group:BUNDLE 0",
            "a=msid-semantic: WMS ${streams.joinToString(" ")}".trimEnd(),
            "m=audio 9 UDP/TLS/RTP/SAVPF 111",
            "c=IN IP4 0.0.0.0",
            "a=rtcp:9 IN IP4 0.0.0.0",
            "a=ice-ufrag:$iceUfrag",
            "a=ice-pwd:$icePwd",
            "a=setup:$setup",
            "a=mid:0",
            "a=sendrecv",
        )
        localTracks.forEach { local ->
            local.streamIds.forEach { stream -> lines += "a=msid:$stream ${local.track.id()}" }
        }
        lines += listOf("a=rtcp-mux", "a=rtpmap:111 opus/48000/2")
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    private fun randomToken(length: Int): String {
        val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return (1..length).map { chars[Random.nextInt(chars.length)] }.joinToString("")
    }
}
