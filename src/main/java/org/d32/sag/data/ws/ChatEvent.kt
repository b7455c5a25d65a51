/*
 * Defines the closed set of typed events a chat WebSocket yields: messages, read receipts,
 * deletions, call signaling and connection state, so a `when` over them can be exhaustive.
 */
package org.d32.sag.data.ws

import org.d32.sag.domain.model.Message

/** Events delivered over the chat WebSocket. */
sealed interface ChatEvent {
    data class NewMessage(val message: Message) : ChatEvent
    data class MessagesRead(val readerId: Int) : ChatEvent
    data class MessageDeleted(val id: Int) : ChatEvent
    data class ConversationLeft(val userA: Int, val userB: Int) : ChatEvent
    /**
     * Call events carry a callId string, so a handler can match invite, accept, reject, cancel and
     * end to one call.
     */
    data class CallInvite(val from: Int, val callId: String) : ChatEvent
    data class CallReject(val from: Int, val callId: String) : ChatEvent
    data class CallCancel(val from: Int, val callId: String) : ChatEvent
    /**
     * Unlike the other call events, it carries no sender id.
     */
    data class CallUnavailable(val callId: String) : ChatEvent
    data class CallAccept(val from: Int, val callId: String) : ChatEvent
    data class CallOffer(val from: Int, val callId: String, val sdp: String) : ChatEvent
    data class CallAnswer(val from: Int, val callId: String, val sdp: String) : ChatEvent
    /**
     * sdpMid and sdpMLineIndex are nullable, so either may be absent.
     */
    data class CallIce(
        val from: Int, val callId: String,
        val candidate: String, val sdpMid: String?, val sdpMLineIndex: Int?,
    ) : ChatEvent
    data class CallEnd(val from: Int, val callId: String) : ChatEvent
    /** Connection state changes. */
    data object Connected : ChatEvent
    data object Disconnected : ChatEvent
}
