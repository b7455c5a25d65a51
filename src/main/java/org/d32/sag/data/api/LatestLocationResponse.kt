/*
 * Serializable wrapper around at most one Message, which decodes to null when the field is absent.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.Message

@Serializable
data class LatestLocationResponse(
    val message: Message? = null
)
