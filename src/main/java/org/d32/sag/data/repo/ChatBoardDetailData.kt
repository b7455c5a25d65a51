package org.d32.sag.data.repo

import org.d32.sag.domain.model.ChatBoardComment
import org.d32.sag.domain.model.ChatBoardPost

/** Holds a chat board post together with its comments. */
data class ChatBoardDetailData(
    val post: ChatBoardPost,
    val comments: List<ChatBoardComment>,
)
