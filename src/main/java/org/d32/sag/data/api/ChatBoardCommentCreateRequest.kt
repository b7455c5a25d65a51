/*
 * Serializable body naming the target post by post_id, plus the comment text.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatBoardCommentCreateRequest(val post_id: Int, val body: String)
