package org.d32.sag.data.api

import kotlinx.serialization.Serializable

/**
 * Represents the request body for creating a new chat board entry.
 */
@Serializable
data class ChatBoardCreateRequest(
    val to: Int,
    val title: String,
    val body: String
)
