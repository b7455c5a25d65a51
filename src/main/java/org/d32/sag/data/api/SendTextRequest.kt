/*
 * Serializable request body with recipient id, text body and an optional reply_to id, which
 * defaults to null.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SendTextRequest(
    val to: Int,
    val body: String,
    val reply_to: Int? = null,
)
