/*
 * Wraps one ChatBoardComment as a serializable API response body.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.ChatBoardComment

/**
 * Requires ChatBoardComment to be serializable too, or compilation fails.
 */
@Serializable
data class ChatBoardCommentResponse(
    val comment: ChatBoardComment
)
