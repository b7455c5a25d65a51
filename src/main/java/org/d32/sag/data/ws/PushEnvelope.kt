package org.d32.sag.data.ws

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.Message

/**
 * JSON envelope of every socket push; [type] picks which of the other fields are set. Property
 * names are the JSON keys, and absent fields are null.
 */
@Serializable
data class PushEnvelope(
    val type: String,
    val message: Message? = null,
    val id: Int? = null,
    val reader_id: Int? = null,
    val by: Int? = null,
    val with: Int? = null,
    val callId: String? = null,
    val from: Int? = null,
    val sdp: String? = null,
    val candidate: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
)
