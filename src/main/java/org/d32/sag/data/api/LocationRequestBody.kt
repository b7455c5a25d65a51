/*
 * Serializable request body: an integer target, a type string, and an optional reply_to defaulting
 * to null.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LocationRequestBody(
    val to: Int,
    val type: String,
    val reply_to: Int? = null
)
