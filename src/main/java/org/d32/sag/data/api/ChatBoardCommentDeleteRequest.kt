/*
 * Serializable body naming the comment to delete by its id.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatBoardCommentDeleteRequest(val id: Int)
