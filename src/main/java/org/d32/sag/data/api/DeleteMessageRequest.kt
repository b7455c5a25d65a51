/*
 * Serializable payload holding one integer id; decoding fails if id is absent.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeleteMessageRequest(
    val id: Int
)
