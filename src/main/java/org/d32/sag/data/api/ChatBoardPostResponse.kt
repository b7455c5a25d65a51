/*
 * Wraps one ChatBoardPost so kotlinx.serialization reads and writes it under the key post.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.ChatBoardPost

@Serializable
data class ChatBoardPostResponse(val post: ChatBoardPost)
