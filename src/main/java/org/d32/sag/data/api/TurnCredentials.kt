/*
 * Serializable credentials with username, password, ttl and a URL list; none of them has a
 * default, so all are required.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TurnCredentials(
    val username: String,
    val password: String,
    val ttl: Int,
    val urls: List<String>,
)
