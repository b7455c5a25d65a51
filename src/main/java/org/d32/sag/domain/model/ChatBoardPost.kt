/*
 * Holds one chat board post as a serializable record, with author, timestamps, counters and
 * like/dislike flags.
 */
package org.d32.sag.domain.model

import kotlinx.serialization.Serializable

/**
 * Property names serve as serialized keys as written; fields with defaults may be absent from
 * input.
 */
@Serializable
data class ChatBoardPost(
    val id: Int,
    val title: String,
    val body: String? = null,
    val author_id: Int,
    val author_name: String? = null,
    val created_at: String,
    val updated_at: String? = null,
    val comment_count: Int = 0,
    val view_count: Int = 0,
    val like_count: Int = 0,
    val dislike_count: Int = 0,
    val liked: Boolean = false,
    val disliked: Boolean = false
)
