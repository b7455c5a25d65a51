package org.d32.sag.data.api

import kotlinx.serialization.Serializable

// ── ChatBoard API ──

@Serializable
data class ChatBoardDeleteRequest(
    val id: Int
)
