/*
 * Serializable payload pairing one chat board post with its comments; a missing comments field
 * decodes as an empty list.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.ChatBoardComment
import org.d32.sag.domain.model.ChatBoardPost

@Serializable
data class ChatBoardDetailResponse(
    val post: ChatBoardPost,
    val comments: List<ChatBoardComment> = emptyList()
)
