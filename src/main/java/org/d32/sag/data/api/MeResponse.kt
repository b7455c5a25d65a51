/*
 * Wraps a serialized body whose required "user" key holds a single User object.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.User

@Serializable
data class MeResponse(
    val user: User,
)
