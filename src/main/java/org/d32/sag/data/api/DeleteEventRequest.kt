/*
 * Serializable payload carrying one integer id, serialized under the key "id".
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeleteEventRequest(val id: Int)
