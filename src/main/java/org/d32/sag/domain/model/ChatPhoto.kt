/*
 * Serializable record of one chat attachment passed from a sender id to a receiver id.
 */
package org.d32.sag.domain.model

import kotlinx.serialization.Serializable

/**
 * Properties become the serialized keys as written; attachment_type and attachment_thumb_url may
 * be omitted and fall back to "image" and null.
 */
@Serializable
data class ChatPhoto(
    val id: Int,
    val sender_id: Int,
    val receiver_id: Int,
    val attachment_url: String,
    val attachment_type: String = "image",
    val attachment_thumb_url: String? = null,
    val created_at: String
)
