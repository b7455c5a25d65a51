/*
 * Serializable holder of a message list plus an integer anchor_id that decodes as null when the
 * input omits it.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.Message

@Serializable
data class JumpResponse(
    val messages: List<Message>,
    val anchor_id: Int? = null
)
