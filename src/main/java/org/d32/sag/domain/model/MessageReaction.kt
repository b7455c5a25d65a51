/*
 * Serializable pairing of a user id with one emoji string; both fields are required when decoding.
 */
package org.d32.sag.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageReaction(
    val user_id: Int,
    val emoji: String
)
