/*
 * Serializable payload pairing an integer id with a body string; both required.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EditMessageRequest(
    val id: Int,
    val body: String
)
