/*
 * Serializable reply preview whose body and attachment type are optional and default to null.
 */
package org.d32.sag.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageReplyPreview(
    val id: Int,
    val sender_id: Int,
    val body: String? = null,
    val attachment_type: String? = null
)
