/*
 * Closed set of call states: Idle carries nothing, and the other four each carry the peer's id and
 * name.
 */
package org.d32.sag.call

sealed interface CallState {

    data object Idle : CallState

    data class Outgoing(
        val peerId: Int,
        val peerName: String,
    ) : CallState

    data class Incoming(
        val peerId: Int,
        val peerName: String,
        val callId: String,
    ) : CallState

    data class Connecting(
        val peerId: Int,
        val peerName: String,
    ) : CallState

    /**
     * Only this state records a start time, in milliseconds.
     */
    data class InCall(
        val peerId: Int,
        val peerName: String,
        val startedAtMillis: Long,
    ) : CallState
}
