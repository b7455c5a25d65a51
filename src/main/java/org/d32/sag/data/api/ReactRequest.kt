/*
 * Serializable request body pairing a message id with an emoji, which may be null.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReactRequest(val message_id: Int, val emoji: String?)
