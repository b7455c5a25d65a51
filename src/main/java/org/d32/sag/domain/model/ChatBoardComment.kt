/*
 * Holds one comment on a board post; author name and update time default to null when absent.
 */
package org.d32.sag.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatBoardComment(
    val id: Int,
    val post_id: Int,
    val author_id: Int,
    val author_name: String? = null,
    val body: String,
    val created_at: String,
    val updated_at: String? = null
)
