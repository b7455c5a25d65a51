/*
 * Serializable wrapper for a list of chat board posts; posts has no default, so decoding needs
 * that field.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.ChatBoardPost

@Serializable
data class ChatBoardListResponse(
    val posts: List<ChatBoardPost>
)
