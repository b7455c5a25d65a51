package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.User

/**
 * The user directory, read from the key "users".
 */
@Serializable
data class UsersResponse(val users: List<User>)
