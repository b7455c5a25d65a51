/*
 * Serializable shape with one required error string; decoding without it fails.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String
)
