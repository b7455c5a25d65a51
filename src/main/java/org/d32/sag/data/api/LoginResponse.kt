package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.User

/**
 * 로그인 성공 응답
 */
@Serializable
data class LoginResponse(
    val token: String,
    val user: User
)
