/*
 * Coordinates sign-in state across the auth API, the persisted token store and the chat socket.
 * Login stores the returned token and user id, then connects the socket. Logout disconnects the
 * socket and clears the token whatever the server replies. Being logged in means only that a token
 * is stored.
 */
package org.d32.sag.data.repo

import org.d32.sag.data.api.AuthApi
import org.d32.sag.data.api.LoginRequest
import org.d32.sag.data.api.RegisterRequest
import org.d32.sag.data.api.parseApiError
import org.d32.sag.data.local.TokenStore
import org.d32.sag.data.ws.ChatSocket
import org.d32.sag.domain.model.User

class AuthRepository(
    private val api: AuthApi,
    private val tokenStore: TokenStore,
    private val chatSocket: ChatSocket,
) {
    fun isLoggedIn(): Boolean = tokenStore.token != null

    /**
     * 저장된 토큰이 서버에서도 여전히 유효한지 확인합니다.
     *
     * @return 세션이 유효하면 true, 유효하지 않아 로컬 토큰을 정리했으면 false
     */
    suspend fun validateSession(): Boolean {
        if (tokenStore.token == null) return false
        val response = runCatching { api.me() }.getOrElse {
            // 요청 자체가 실패하면 로그아웃하지 않고 로컬 세션을 유지합니다.
            return true
        }
        // Only 401, 402 or 403 clears the token; other failing codes, such as 500, keep the
        // session and return true.
        if (!response.isSuccessful && response.code() in 401..403) {
            tokenStore.clear()
            return false
        }
        return true
    }

    suspend fun login(email: String, password: String, remember: Boolean = true): Result<User> {
        val response = api.login(body = LoginRequest(email, password))
        val body = response.body()
        // A failed response, or a success with no body, becomes a failure carrying the parsed
        // error body.
        return if (response.isSuccessful && body != null) {
            tokenStore.saveSession(body.token, body.user.id, remember)
            chatSocket.connect()
            Result.success(body.user)
        } else {
            Result.failure(Exception(parseApiError(response.errorBody()?.string())))
        }
    }

    suspend fun register(email: String, password: String, name: String): Result<String> {
        val response = api.register(body = RegisterRequest(email, password, name))
        return if (response.isSuccessful) {
            // A success with no body or message still yields the default message.
            Result.success(response.body()?.message ?: "가입 완료")
        } else {
            Result.failure(Exception(parseApiError(response.errorBody()?.string())))
        }
    }

    suspend fun logout() {
        // Exceptions from the server call are swallowed, so the socket and token are always
        // cleaned up.
        runCatching { api.logout() }
        chatSocket.disconnect()
        tokenStore.clear()
    }
}
