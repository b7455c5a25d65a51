package org.d32.sag.domain.model

import kotlinx.serialization.Serializable

/**
 * One row of the conversation list; id is the peer's user id. Property names are the JSON keys;
 * the last_message_* fields are null while the conversation has no message.
 */
@Serializable
data class Conversation(
    val id: Int,
    val name: String? = null,
    val unread_count: Int = 0,
    val last_message_id: Int? = null,
    val last_message_body: String? = null,
    val last_message_attachment_type: String? = null,
    val last_message_attachment_name: String? = null,
    val last_message_time: String? = null,
)
