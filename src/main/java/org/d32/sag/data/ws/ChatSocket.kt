/*
 * Keeps one authenticated WebSocket to the chat server open, turns its JSON pushes into ChatEvent
 * values on a shared flow, and sends call signalling messages out. ensureConnected opens a socket
 * through openSocket, whose listener updates the shared fields socket, isSocketOpen,
 * lastSocketOpenAt and backoffMs. On close or failure the listener schedules a reconnect on an IO
 * coroutine with a doubling delay, but only while shouldRun is set; disconnect clears it. The
 * open, message, close and failure callbacks ignore any socket that is no longer the current one,
 * so a replaced socket cannot emit events or start reconnects.
 */
package org.d32.sag.data.ws

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.d32.sag.data.api.ApiClient
import org.d32.sag.data.local.TokenStore

class ChatSocket(
    private val client: OkHttpClient,
    private val tokenStore: TokenStore
) {
    private val json = Json { ignoreUnknownKeys = true }
    private var socket: WebSocket? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var reconnectJob: Job? = null
    /**
     * Delay before the next reconnect attempt. It is reset to 1000 on open and in ensureConnected,
     * and doubled after each wait up to 30000, giving 1000, 2000, 4000, 8000, 16000, 30000, 30000.
     */
    private var backoffMs = 1000L
    /**
     * Atomic because it is set by callers and read from the reconnect coroutine on the IO
     * dispatcher.
     */
    private val shouldRun = AtomicBoolean(false)
    private var isSocketOpen = false
    /**
     * Used only to throttle forced reconnects that come within 3 seconds of a successful open.
     */
    private var lastSocketOpenAt = 0L

    /**
     * tryEmit never suspends. When a slow subscriber lets these 64 slots fill, the event is
     * dropped. With no subscriber at all, it is discarded.
     */
    private val _events = MutableSharedFlow<ChatEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<ChatEvent> = _events.asSharedFlow()

    fun connect() {
        ensureConnected(false)
    }

    /**
     * Does nothing without a token. A non-forced call keeps an open socket. A forced call keeps
     * one opened under 3 seconds ago: opened at 10000 and forced at 12500 gives 2500, so it
     * returns; forced at 13500 it reconnects.
     */
    fun ensureConnected(force: Boolean = false) {
        val token = tokenStore.token ?: return
        shouldRun.set(true)

        val now = System.currentTimeMillis()
        // A socket that is still connecting is not yet open, so a non-forced call also cancels and
        // replaces it.
        if (!force && socket != null && isSocketOpen) return
        if (force && isSocketOpen && now - lastSocketOpenAt < 3000L) return

        // Cancelling the pending retry stops it from opening a second socket beside the one opened
        // below.
        reconnectJob?.cancel()
        backoffMs = 1000L

        val old = socket
        // Clearing the field before cancelling makes the old socket's later failure callback fail
        // the identity check. That callback then neither emits Disconnected nor schedules a
        // reconnect.
        socket = null
        isSocketOpen = false
        runCatching { old?.cancel() }
        openSocket(token)
    }

    private fun openSocket(token: String) {
        val request = Request.Builder()
            .url("${ApiClient.WS_URL}?token=$token")
            .build()

        // A callback may come before newWebSocket returns: it waits until this socket is the
        // current one, so its identity check holds.
        val assigned = CountDownLatch(1)
        // The connection is made asynchronously; the listener runs on the client's threads.
        val nextSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                assigned.await()
                if (socket !== webSocket) return
                isSocketOpen = true
                lastSocketOpenAt = System.currentTimeMillis()
                backoffMs = 1000L
                _events.tryEmit(ChatEvent.Connected)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                assigned.await()
                if (socket !== webSocket) return
                // Malformed or unknown pushes are ignored.
                runCatching {
                    // ignoreUnknownKeys lets pushes with extra fields still decode.
                    val envelope = json.decodeFromString(PushEnvelope.serializer(), text)
                    // Only the first matching branch emits. A known type that lacks a required
                    // field, or an unknown type, emits nothing.
                    when {
                        envelope.type == "message" && envelope.message != null ->
                            _events.tryEmit(ChatEvent.NewMessage(envelope.message))
                        envelope.type == "message_deleted" && envelope.id != null ->
                            _events.tryEmit(ChatEvent.MessageDeleted(envelope.id))
                        envelope.type == "read" && envelope.reader_id != null ->
                            _events.tryEmit(ChatEvent.MessagesRead(envelope.reader_id))
                        envelope.type == "conversation_left" && envelope.with != null && envelope.by != null ->
                            _events.tryEmit(ChatEvent.ConversationLeft(envelope.with, envelope.by))
                        envelope.type == "call-invite" && envelope.from != null && envelope.callId != null ->
                            _events.tryEmit(ChatEvent.CallInvite(envelope.from, envelope.callId))
                        envelope.type == "call-accept" && envelope.from != null && envelope.callId != null ->
                            _events.tryEmit(ChatEvent.CallAccept(envelope.from, envelope.callId))
                        envelope.type == "call-reject" && envelope.from != null && envelope.callId != null ->
                            _events.tryEmit(ChatEvent.CallReject(envelope.from, envelope.callId))
                        envelope.type == "call-cancel" && envelope.from != null && envelope.callId != null ->
                            _events.tryEmit(ChatEvent.CallCancel(envelope.from, envelope.callId))
                        envelope.type == "call-end" && envelope.from != null && envelope.callId != null ->
                            _events.tryEmit(ChatEvent.CallEnd(envelope.from, envelope.callId))
                        envelope.type == "call-unavailable" && envelope.callId != null ->
                            _events.tryEmit(ChatEvent.CallUnavailable(envelope.callId))
                        envelope.type == "call-offer" && envelope.from != null && envelope.callId != null && envelope.sdp != null ->
                            _events.tryEmit(ChatEvent.CallOffer(envelope.from, envelope.callId, envelope.sdp))
                        envelope.type == "call-answer" && envelope.from != null && envelope.callId != null && envelope.sdp != null ->
                            _events.tryEmit(ChatEvent.CallAnswer(envelope.from, envelope.callId, envelope.sdp))
                        envelope.type == "call-ice" && envelope.from != null && envelope.callId != null && envelope.candidate != null ->
                            _events.tryEmit(ChatEvent.CallIce(envelope.from, envelope.callId, envelope.candidate, envelope.sdpMid, envelope.sdpMLineIndex))
                    }
                }
            }

            // The server closing: answer its close so onClosed follows and the reconnect starts.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // This does not wait on the latch or check identity, so it answers a close from
                // any socket, including a replaced one.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                assigned.await()
                if (socket !== webSocket) return
                socket = null
                isSocketOpen = false
                _events.tryEmit(ChatEvent.Disconnected)
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                assigned.await()
                if (socket !== webSocket) return
                socket = null
                isSocketOpen = false
                _events.tryEmit(ChatEvent.Disconnected)
                scheduleReconnect()
            }
        })
        socket = nextSocket
        assigned.countDown()
    }

    /**
     * A new schedule cancels any pending one, so only one retry coroutine is waiting at a time.
     */
    private fun scheduleReconnect() {
        if (!shouldRun.get()) return
        isSocketOpen = false
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(backoffMs)
            // The doubling comes after the wait, so the first retry waits 1000 ms and the next
            // waits 2000 ms.
            backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
            // If the token is gone or disconnect ran during the wait, no socket opens and no
            // further retry is scheduled.
            val token = tokenStore.token ?: return@launch
            if (!shouldRun.get()) return@launch
            openSocket(token)
        }
    }

    /**
     * Null optional fields are left out of the JSON. With no current socket, the signal is
     * silently dropped, and the result of send is ignored.
     */
    fun sendCallSignal(
        type: String,
        to: Int,
        callId: String,
        sdp: String? = null,
        candidate: String? = null,
        sdpMid: String? = null,
        sdpMLineIndex: Int? = null
    ) {
        val payload = buildJsonObject {
            put("type", type)
            put("to", to)
            put("callId", callId)
            if (sdp != null) put("sdp", sdp)
            if (candidate != null) put("candidate", candidate)
            if (sdpMid != null) put("sdpMid", sdpMid)
            if (sdpMLineIndex != null) put("sdpMLineIndex", sdpMLineIndex)
        }
        socket?.send(payload.toString())
    }

    fun disconnect() {
        // Clearing the flag first means a close callback that still sees this socket as current
        // will not schedule a reconnect.
        shouldRun.set(false)
        reconnectJob?.cancel()
        isSocketOpen = false
        socket?.close(1000, "client closing")
        socket = null
    }

    /**
     * Reflects only the last open, close or failure callback of the current socket, not a live
     * check of the connection.
     */
    fun isConnected(): Boolean = isSocketOpen
}
