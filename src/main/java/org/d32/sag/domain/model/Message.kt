/*
 * Describes one message between sender and receiver ids, with optional text, attachment details,
 * reactions, a reply preview and coordinates; the property names double as serialized keys.
 */
package org.d32.sag.domain.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, sender_id, receiver_id or created_at; any other absent key takes its
 * default, either null or an empty reactions list.
 */
@Serializable
data class Message(
    val id: Int,
    val sender_id: Int,
    val receiver_id: Int,
    val body: String? = null,
    val attachment_url: String? = null,
    val attachment_type: String? = null,
    val attachment_name: String? = null,
    val attachment_size: Long? = null,
    val attachment_thumb_url: String? = null,
    val created_at: String,
    val read_at: String? = null,
    val edited_at: String? = null,
    val reactions: List<MessageReaction> = emptyList(),
    val reply_to_id: Int? = null,
    val reply_to: MessageReplyPreview? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
