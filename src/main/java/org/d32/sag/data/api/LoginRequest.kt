/*
 * Serializable credentials made of an email and a password, both required non-null strings.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
