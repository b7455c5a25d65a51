/*
 * Keeps the login form's Compose state and signs in through AuthRepository on viewModelScope. The
 * screen writes email, password and rememberMe, then calls login, while isLoading and errorMessage
 * report the request's progress and result.
 */
package org.d32.sag.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.d32.sag.data.repo.AuthRepository

/**
 * 로그인 화면 상태를 관리한다.
 * 로그인은 이메일/비밀번호를 사용한다.
 */
class LoginViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var rememberMe by mutableStateOf(true)
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * 이메일/비밀번호로 로그인. 성공 시 onSuccess를 호출하고, 실패 시 에러 메시지를 표시한다.
     */
    fun login(onSuccess: () -> Unit) {
        // Whitespace-only fields count as blank, so they stop here with a message and no
        // repository call.
        if (email.isBlank() || password.isBlank()) {
            errorMessage = "이메일과 비밀번호를 입력하세요."
            return
        }
        isLoading = true
        errorMessage = null
        viewModelScope.launch {
            // Only the email is trimmed, and the password is sent exactly as typed.
            authRepository.login(email.trim(), password, rememberMe)
                .onSuccess {
                    isLoading = false
                    onSuccess()
                }
                .onFailure {
                    isLoading = false
                    // A failure whose message is null leaves errorMessage null, so no error text
                    // shows.
                    errorMessage = it.message
                }
        }
    }
}
