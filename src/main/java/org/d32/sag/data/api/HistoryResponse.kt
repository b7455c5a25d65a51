/*
 * Serializable wrapper holding a list of Message values, encoded and decoded through
 * kotlinx.serialization.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.Message

@Serializable
data class HistoryResponse(val messages: List<Message>)
