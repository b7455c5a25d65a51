/*
 * Serializable body of recipient id and coordinates; the reply id defaults to null.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SendLocationRequest(
    val to: Int,
    val latitude: Double,
    val longitude: Double,
    val reply_to: Int? = null,
)
