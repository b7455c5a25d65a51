/*
 * Holds an id, title and body as one serializable chat board update payload.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatBoardUpdateRequest(val id: Int, val title: String, val body: String)
