/*
 * Wraps a list of Conversation values, serialized under the key conversations.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.Conversation

@Serializable
data class ConversationsResponse(val conversations: List<Conversation>)
