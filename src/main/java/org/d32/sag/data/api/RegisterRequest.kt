/*
 * Serializable registration request body carrying email, password and name, all non-null strings.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(val email: String, val password: String, val name: String)
