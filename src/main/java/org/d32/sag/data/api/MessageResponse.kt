/*
 * Wraps a serialized body whose required "message" key holds a single Message object.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.Message

@Serializable
data class MessageResponse(
    val message: Message,
)
