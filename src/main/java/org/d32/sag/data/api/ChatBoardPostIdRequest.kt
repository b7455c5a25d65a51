package org.d32.sag.data.api

import kotlinx.serialization.Serializable

/**
 * Body of the like, unlike, dislike and undislike actions: only the post id.
 */
@Serializable
data class ChatBoardPostIdRequest(
    val id: Int
)
