package org.d32.sag.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.d32.sag.data.repo.AuthRepository
import kotlin.text.Regex

/**
 * 회원가입 화면 상태를 관리한다.
 * 이름은 영문으로 입력받는다.
 */
class RegisterViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    var name by mutableStateOf("")            // 영문 이름 (성 + 이름)
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var passwordConfirm by mutableStateOf("")
    var rememberMe by mutableStateOf(true)    // 회원가입 요청에서는 사용되지 않음
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * 입력값을 검증한 뒤 회원가입을 요청한다. 성공 시 onDone을 호출하고, 실패 시 에러 메시지를 표시한다.
     */
    fun register(onDone: () -> Unit) {
        // The 8-character minimum counts the raw password, spaces included.
        if (name.isBlank() || email.isBlank() || password.length < 8) {
            errorMessage = "이름, 이메일을 입력하고 비밀번호는 8자 이상으로 설정하세요."
            return
        }
        // Checked on the trimmed name, so "  Hong Gildong " passes, while "홍길동" or "J.R. Smith"
        // fail: only letters, spaces, hyphens and apostrophes may follow a leading letter.
        if (!ENGLISH_NAME_REGEX.matches(name.trim())) {
            errorMessage = "이름은 영문으로 입력해주세요. (예: Hong Gildong)"
            return
        }
        // Checks stop at the first failure, so only one message shows at a time.
        if (password != passwordConfirm) {
            errorMessage = "비밀번호가 일치하지 않습니다."
            return
        }
        isLoading = true
        errorMessage = null
        viewModelScope.launch {
            authRepository.register(email.trim(), password, name.trim())
                .onSuccess {
                    isLoading = false
                    // 성공 결과 값은 사용하지 않는다
                    onDone()
                }
                .onFailure {
                    isLoading = false
                    // A failure with no message shows no error.
                    errorMessage = it.message
                }
        }
    }
}

/** 영문 이름 형식 검사: 영문으로 시작, 이후 영문/공백/하이픈/어퍼스트로피만 허용 */
private val ENGLISH_NAME_REGEX = Regex("^[A-Za-z][A-Za-z '-]*$")
