package org.d32.sag.call

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.d32.sag.data.api.CallApi
import org.d32.sag.data.api.TurnCredentials
import org.d32.sag.data.repo.MessageRepository
import org.d32.sag.data.ws.ChatEvent
import org.d32.sag.data.ws.ChatSocket
import org.d32.sag.domain.model.User
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * application 스코프의 통화 관리자.
 *
 * 시그널링은 WS [ChatSocket.sendCallSignal] 로 교환하고, 미디어는 서버의 TURN 자격증명으로 구성한
 * WebRTC [PeerConnection] (오디오 전용)으로 주고받는다.
 *
 * [org.d32.sag.data.ws.ChatSocket] 이벤트를 구독하며, [state] 는 Compose 에서 관찰한다.
 */
class CallManager(
    private val appContext: Context,
    private val chatSocket: ChatSocket,
    private val messageRepository: MessageRepository,
    private val callApi: CallApi,
) {
    /**
     * SupervisorJob keeps the event collection running when a single launched call task fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 현재 통화 상태 — UI가 관찰한다. */
    var state: CallState by mutableStateOf(CallState.Idle)
        private set

    /** 음소거 여부 (로컬 오디오 트랙 enable 반전). */
    var isMuted: Boolean by mutableStateOf(false)
        private set

    /** 스피커폰 여부. 기본은 false. 트랙 오디오는 영향 없음 — 오디오 출력 라우팅만 전환. */
    var isSpeakerOn: Boolean by mutableStateOf(false)
        private set

    /** 일회성 사용자 메시지(거절됨/실패 등). UI 가 한 번 소비 후 지운다. */
    var errorEvent: String? by mutableStateOf(null)

    private var callId: String? = null
    private var peerId: Int? = null
    private var cachedUsers: List<User>? = null

    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var localAudioTrack: AudioTrack? = null
    private var localAudioSource: AudioSource? = null
    private var remoteAudioTrack: AudioTrack? = null
    /** Remote description 설정 전에 도착한 ICE 후보. setRemoteDescription 후 flush 한다. */
    private val pendingIceCandidates = mutableListOf<IceCandidate>()
    private var remoteDescriptionSet = false
    // 통화 오디오 라우팅/포커스용. 포커스 리스너는 아무 것도 하지 않는다.
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { /* noop */ }

    init {
        chatSocket.events.onEach { handleSignal(it) }.launchIn(scope)
    }

    /** 시그널링 이벤트 라우팅. 현재 통화의 callId 가 아니면 무시한다(통화 중 invite 는 별도 처리). */
    private fun handleSignal(event: ChatEvent) {
        // Invites are the only events not matched against callId, since they start a new call.
        when (event) {
            is ChatEvent.CallInvite -> onInvite(event.from, event.callId)
            is ChatEvent.CallAccept -> if (event.callId == callId) onAccepted()
            is ChatEvent.CallReject -> if (event.callId == callId) onRemoteEnded("상대방이 거절했습니다")
            is ChatEvent.CallCancel -> if (event.callId == callId) onRemoteEnded("상대방이 통화를 취소했습니다")
            is ChatEvent.CallEnd -> if (event.callId == callId) onRemoteEnded(null)
            is ChatEvent.CallUnavailable -> if (event.callId == callId) onRemoteEnded("상대방이 오프라인입니다")
            is ChatEvent.CallOffer -> if (event.callId == callId) onOffer(event.sdp)
            is ChatEvent.CallAnswer -> if (event.callId == callId) onAnswer(event.sdp)
            is ChatEvent.CallIce ->
                if (event.callId == callId) onRemoteIce(event.candidate, event.sdpMid, event.sdpMLineIndex)
            else -> Unit
        }
    }

    // ─── 발신 ───

    /** [targetPeerId] 님에게 통화를 건다. 현재 Idle 이 아니면 무시(통화 중). */
    fun startCall(targetPeerId: Int, peerName: String) {
        // Any state other than Idle ignores the request, including Incoming and Connecting.
        if (state !is CallState.Idle) return
        val newId = UUID.randomUUID().toString()
        callId = newId
        peerId = targetPeerId
        remoteDescriptionSet = false
        pendingIceCandidates.clear()
        state = CallState.Outgoing(targetPeerId, peerName)
        scope.launch {
            val creds = fetchTurnCredentials()
            // A cancel during the fetch ended this call: nothing is set up or sent for it.
            if (callId != newId) return@launch
            if (creds == null) {
                onRemoteEnded("서버 연결에 실패했습니다")
                return@launch
            }
            setupPeerConnection(buildIceServers(creds))
            // The invite is sent only after setup, so onAccepted finds peerConnection set. If TURN
            // fetch fails, no invite is ever sent.
            chatSocket.sendCallSignal("call-invite", targetPeerId, newId)
            // 이후 진행은 call-accept 이벤트 핸들러가 담당한다.
        }
    }

    // ─── 수신 ───

    /** 수신 통화를 수락한다. */
    fun acceptCall() {
        val incoming = state as? CallState.Incoming ?: return
        state = CallState.Connecting(incoming.peerId, incoming.peerName)
        scope.launch {
            val creds = fetchTurnCredentials()
            // The caller may cancel or end the call during the fetch: then nothing is set up.
            if (callId != incoming.callId) return@launch
            if (creds == null) {
                onRemoteEnded("서버 연결에 실패했습니다")
                return@launch
            }
            setupPeerConnection(buildIceServers(creds))
            // call-accept goes out only after the PeerConnection exists, so the caller's offer
            // always finds one in onOffer.
            chatSocket.sendCallSignal("call-accept", incoming.peerId, incoming.callId)
            // 발신자가 offer 를 보내면 onOffer 가 처리한다.
        }
    }

    /** 수신 통화를 거절한다. */
    fun rejectCall() {
        // An incoming call has no PeerConnection or audio setup yet, so only the state is reset.
        val incoming = state as? CallState.Incoming ?: return
        chatSocket.sendCallSignal("call-reject", incoming.peerId, incoming.callId)
        resetState()
    }

    // ─── 종료 ───

    /** 발신 중 통화를 취소한다. */
    fun cancelCall() {
        val outgoing = state as? CallState.Outgoing ?: return
        // After resetState, callId is null, so a late cancel sends nothing.
        val id = callId ?: return
        chatSocket.sendCallSignal("call-cancel", outgoing.peerId, id)
        teardownPeerConnection()
        resetState()
    }

    /** 통화를 끝낸다(연결 중/통화 중 공용). */
    fun endCall() {
        val pid = peerId
        val id = callId
        // No call-end is sent when there is no active peer or call id, but local cleanup still
        // runs.
        if (pid != null && id != null) {
            chatSocket.sendCallSignal("call-end", pid, id)
        }
        teardownPeerConnection()
        resetState()
    }

    // ─── 컨트롤 ───

    /** 음소거를 토글한다. */
    fun toggleMute() {
        isMuted = !isMuted
        // The track's enabled flag is the inverse of isMuted. Before a track exists,
        // setupPeerConnection applies the current isMuted instead.
        localAudioTrack?.setEnabled(!isMuted)
    }

    /** 스피커폰을 토글한다(오디오 라우팅만 전환). */
    fun toggleSpeaker() {
        isSpeakerOn = !isSpeakerOn
        routeCallAudio()
    }

    /** 들어온 오류 메시지를 한 번 소비하면서 반환하고 비운다. */
    fun consumeError(): String? {
        val e = errorEvent
        errorEvent = null
        return e
    }

    // ─── 시그널 핸들러 ───

    private fun onInvite(from: Int, callId: String) {
        // 이미 통화 중/대기 중이면 자동 거절한다(통화 중 수신 거절 정책).
        if (state !is CallState.Idle) {
            chatSocket.sendCallSignal("call-reject", from, callId)
            return
        }
        // callId is stored before the name lookup so that a call-cancel arriving during it still
        // matches and resets the call.
        this.callId = callId
        this.peerId = from
        remoteDescriptionSet = false
        pendingIceCandidates.clear()
        scope.launch {
            val name = resolvePeerName(from)
            // The name lookup suspends, so a cancel, an end or a second invite may run first.
            // Incoming is shown only if nothing reset the state or replaced callId meanwhile.
            if (state is CallState.Idle && this@CallManager.callId == callId) {
                state = CallState.Incoming(from, name, callId)
            }
        }
    }

    private fun onAccepted() {
        val pid = peerId ?: return
        val id = callId ?: return
        // A missing Outgoing state, for example after a late accept, falls back to the generic
        // name.
        val name = (state as? CallState.Outgoing)?.peerName ?: "상대방"
        state = CallState.Connecting(pid, name)
        // The state still moves to Connecting when there is no PeerConnection, but then no offer
        // is created.
        val pc = peerConnection ?: return
        pc.createOffer(
            object : SdpObserverAdapter() {
                override fun onCreateSuccess(desc: SessionDescription?) {
                    desc ?: return
                    pc.setLocalDescription(SdpObserverAdapter(), desc)
                    chatSocket.sendCallSignal("call-offer", pid, id, sdp = desc.description)
                }
            },
            MediaConstraints(),
        )
    }

    private fun onOffer(sdp: String) {
        val pc = peerConnection ?: return
        val pid = peerId ?: return
        val id = callId ?: return
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdp)
        pc.setRemoteDescription(
            object : SdpObserverAdapter() {
                override fun onSetSuccess() {
                    // This runs on WebRTC's signalling thread; the flag and the pending list belong
                    // to the main thread, where ICE candidates arrive. The flag is set before
                    // flushing, so candidates arriving after this go straight to the PeerConnection.
                    scope.launch {
                        remoteDescriptionSet = true
                        flushPendingIce()
                    }
                    pc.createAnswer(
                        object : SdpObserverAdapter() {
                            override fun onCreateSuccess(answer: SessionDescription?) {
                                answer ?: return
                                pc.setLocalDescription(SdpObserverAdapter(), answer)
                                chatSocket.sendCallSignal("call-answer", pid, id, sdp = answer.description)
                            }
                        },
                        MediaConstraints(),
                    )
                }
            },
            offer,
        )
    }

    private fun onAnswer(sdp: String) {
        val pc = peerConnection ?: return
        val answer = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        pc.setRemoteDescription(
            object : SdpObserverAdapter() {
                override fun onSetSuccess() {
                    scope.launch {
                        remoteDescriptionSet = true
                        flushPendingIce()
                    }
                }
            },
            answer,
        )
    }

    private fun onRemoteIce(candidate: String?, sdpMid: String?, sdpMLineIndex: Int?) {
        // A missing sdpMid becomes an empty string and a missing index becomes 0.
        val cand = IceCandidate(sdpMid ?: "", sdpMLineIndex ?: 0, candidate)
        // Candidates are held until a remote description is applied, then added in arrival order
        // by flushPendingIce.
        if (remoteDescriptionSet) {
            peerConnection?.addIceCandidate(cand)
        } else {
            pendingIceCandidates.add(cand)
        }
    }

    private fun flushPendingIce() {
        pendingIceCandidates.forEach { peerConnection?.addIceCandidate(it) }
        pendingIceCandidates.clear()
    }

    /** 상대방/원격 사유로 통화가 끝났을 때 공용 정리. [reason]이 있으면 errorEvent 로 노출한다. */
    private fun onRemoteEnded(reason: String?) {
        teardownPeerConnection()
        // errorEvent is set before resetState, and resetState leaves errorEvent untouched, so the
        // message survives the reset.
        if (reason != null) errorEvent = reason
        resetState()
    }

    // ─── PeerConnection ───

    private fun setupPeerConnection(iceServers: List<PeerConnection.IceServer>) {
        // MODE_IN_COMMUNICATION + 오디오 포커스.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        // 현재 isSpeakerOn 상태로 라우팅 적용.
        routeCallAudio()

        val factory = ensureFactory()
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // callId and peerId are captured now, so candidates gathered later are sent for this call
        // even after resetState has cleared the fields.
        val pid = peerId
        val id = callId
        val pc = factory.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                override fun onIceCandidate(candidate: IceCandidate?) {
                    candidate ?: return
                    if (pid != null && id != null) {
                        chatSocket.sendCallSignal(
                            "call-ice",
                            pid,
                            id,
                            candidate = candidate.sdp,
                            sdpMid = candidate.sdpMid,
                            sdpMLineIndex = candidate.sdpMLineIndex,
                        )
                    }
                }

                override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                    // Reported on the signalling thread; the call state and teardown run on main.
                    scope.launch {
                        when (newState) {
                            PeerConnection.IceConnectionState.CONNECTED,
                            PeerConnection.IceConnectionState.COMPLETED -> onConnected()
                            PeerConnection.IceConnectionState.FAILED -> onRemoteEnded("연결에 실패했습니다")
                            else -> Unit
                        }
                    }
                }

                override fun onSignalingChange(newState: PeerConnection.SignalingState?) = Unit
                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
                override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) = Unit
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
                override fun onAddStream(stream: MediaStream?) = Unit
                override fun onRemoveStream(stream: MediaStream?) = Unit
                override fun onDataChannel(channel: DataChannel?) = Unit
                override fun onRenegotiationNeeded() = Unit

                override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
                    (receiver?.track() as? AudioTrack)?.let { track ->
                        track.setEnabled(true)
                        remoteAudioTrack = track
                    }
                }
            },
        )
        peerConnection = pc

        val audioSource = factory.createAudioSource(MediaConstraints())
        localAudioSource = audioSource
        // The track and stream ids embed callId, for example "audio_<callId>". A missing callId
        // falls back to "call".
        val track = factory.createAudioTrack("audio_${id ?: "call"}", audioSource).apply {
            setEnabled(!isMuted)
        }
        localAudioTrack = track
        pc?.addTrack(track, listOf("stream_${id ?: "call"}"))
    }

    /** ICE 가 연결되면 InCall 로 전환한다. */
    private fun onConnected() {
        val pid = peerId ?: return
        val id = callId
        // 통화 연결 시 MODE_IN_COMMUNICATION 을 다시 고정한다.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        scope.launch {
            val name = resolvePeerName(pid)
            // CONNECTED and COMPLETED can both fire. The guard keeps the first startedAtMillis
            // instead of restarting the call timer. A call that ended during the lookup stays
            // ended.
            if (callId == id && state !is CallState.InCall) {
                state = CallState.InCall(pid, name, startedAtMillis = System.currentTimeMillis())
            }
        }
    }

    private fun teardownPeerConnection() {
        // dispose() closes the connection and releases its senders, and with them the local track.
        peerConnection?.dispose()
        peerConnection = null
        localAudioTrack = null
        localAudioSource?.dispose()
        localAudioSource = null
        remoteAudioTrack?.setEnabled(false)
        remoteAudioTrack = null
        remoteDescriptionSet = false
        pendingIceCandidates.clear()
        // 라우팅 원복 — 포커스 해제보다 먼저, MODE_NORMAL 로.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
        } else {
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
            audioManager.isSpeakerphoneOn = false
        }
        audioManager.mode = AudioManager.MODE_NORMAL
        // setupPeerConnection 에서 요청한 동일 리스너로 포커스 해제.
        audioManager.abandonAudioFocus(audioFocusListener)
    }

    private fun resetState() {
        // cachedUsers and the PeerConnection factory persist across calls. Everything else tied to
        // a single call is cleared here.
        state = CallState.Idle
        callId = null
        peerId = null
        isMuted = false
        isSpeakerOn = false
    }

    /**
     * 통화 오디오 출력을 현재 [isSpeakerOn] 에 맞게 라우팅한다(스피커폰 ↔ 블루투스 SCO/이어피스).
     * 로컬 캡처/원격 트랙엔 영향 없음 — 오디오 출력 장치 선택만 전환. API 31+는
     * setCommunicationDevice 로, 그 미만은 isSpeakerphoneOn 으로 처리한다.
     */
    private fun routeCallAudio() {
        // Any routing exception is swallowed, so a toggle or setup never fails because of audio
        // routing.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices
                // 스피커 ON = TYPE_BUILTIN_SPEAKER(2), OFF = TYPE_BLUETOOTH_SCO(7). 우선 타입의 장치를 찾고,
                // 없으면 내장 이어피스(TYPE_BUILTIN_EARPIECE(1))로 폴백한다.
                val preferredType =
                    if (isSpeakerOn) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                // With the speaker off and no SCO headset present, the earpiece is chosen. If
                // neither type is listed, routing is left unchanged.
                val target = devices.firstOrNull { it.type == preferredType }
                    ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                target?.let { audioManager.setCommunicationDevice(it) }
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = isSpeakerOn
                if (!isSpeakerOn) {
                    // 이어피스면 블루투스 SCO 도 시도한다.
                    @Suppress("DEPRECATION")
                    run {
                        audioManager.startBluetoothSco()
                        audioManager.isBluetoothScoOn = true
                    }
                }
            }
        }
    }

    private fun ensureFactory(): PeerConnectionFactory {
        // The factory is built once and reused across calls, so PeerConnectionFactory.initialize
        // runs only on the first call setup.
        peerConnectionFactory?.let { return it }
        val options = PeerConnectionFactory.InitializationOptions.builder(appContext)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(options)
        val adm = JavaAudioDeviceModule.builder(appContext).createAudioDeviceModule()
        val factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
        peerConnectionFactory = factory
        return factory
    }

    // ─── 헬퍼 ───

    private suspend fun fetchTurnCredentials(): TurnCredentials? =
        runCatching { callApi.turnCredentials() }.getOrNull()?.body()

    private fun buildIceServers(creds: TurnCredentials): List<PeerConnection.IceServer> =
        creds.urls.map { url ->
            PeerConnection.IceServer.builder(url)
                .setUsername(creds.username)
                .setPassword(creds.password)
                .createIceServer()
        }

    private suspend fun resolvePeerName(peerId: Int): String {
        // Only a successful user list is cached. A failure is retried on the next lookup and
        // meanwhile yields the generic name.
        val users = cachedUsers
            ?: messageRepository.users().getOrNull()?.also { cachedUsers = it }
            ?: emptyList()
        return users.firstOrNull { it.id == peerId }?.name ?: "상대방"
    }
}
