/*
 * Serializable user record whose id, name and email are all required.
 */
package org.d32.sag.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int,
    val name: String,
    val email: String
)
