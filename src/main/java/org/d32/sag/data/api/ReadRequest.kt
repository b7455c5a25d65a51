/*
 * Serializable request body holding one integer, serialized under the key "with".
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReadRequest(val with: Int)
