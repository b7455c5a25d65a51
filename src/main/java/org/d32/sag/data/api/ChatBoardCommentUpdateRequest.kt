package org.d32.sag.data.api

import kotlinx.serialization.Serializable

/**
 * Represents the request body for updating a comment.
 * The 'id' field identifies the comment and 'body' contains the new comment text.
 */
@Serializable
data class ChatBoardCommentUpdateRequest(
    val id: Int,
    val body: String
)
