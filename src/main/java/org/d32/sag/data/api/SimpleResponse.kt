/*
 * Serializable response whose single message field becomes null when absent from the payload.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SimpleResponse(val message: String? = null)
