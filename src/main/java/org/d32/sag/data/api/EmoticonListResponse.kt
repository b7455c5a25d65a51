/*
 * Serializable wrapper around an Emoticon list; Emoticon must itself be serializable.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.Emoticon

@Serializable
data class EmoticonListResponse(
    val emoticons: List<Emoticon>
)
