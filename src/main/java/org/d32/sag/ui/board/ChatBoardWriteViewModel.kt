/*
 * Holds the Compose-observed form state for writing a new chat board post or editing an existing
 * one, chosen by whether editPostId is given. In edit mode, init loads the post into title and
 * body. Otherwise, when peerId is given, init looks up the partner's name. submit validates the
 * fields, then calls update or create and reports success through onDone.
 */
package org.d32.sag.ui.board

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.d32.sag.data.repo.ChatBoardRepository

class ChatBoardWriteViewModel(
    private val repository: ChatBoardRepository,
    val peerId: Int?,
    private val editPostId: Int?,
) : ViewModel() {

    var title by mutableStateOf("")
    var body by mutableStateOf("")
    /**
     * Starts true only in edit mode, so the form waits until the existing post has loaded.
     */
    var isLoading by mutableStateOf(editPostId != null)
        private set
    var isSaving by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    /** 새 글 화면 제목의 상대 이름. 게시판 목록에서 상대가 쓴 글의 작성자 이름으로 채운다. */
    var chatPartnerName by mutableStateOf<String?>(null)
        private set

    init {
        // 수정 모드면 기존 데이터 로드
        if (editPostId != null) {
            viewModelScope.launch {
                repository.detail(editPostId)
                    .onSuccess { detail ->
                        title = detail.post.title
                        // A null body is shown as an empty field.
                        body = detail.post.body ?: ""
                    }
                    .onFailure { errorMessage = it.message }
                // Cleared whether the load succeeded or failed.
                isLoading = false
            }
        } else if (peerId != null) {
            viewModelScope.launch {
                // Uses the name on the first post written by the peer; it stays null if there is
                // none or the call fails.
                repository.list(peerId)
                    .onSuccess { posts -> chatPartnerName = posts.firstOrNull { it.author_id == peerId }?.author_name }
            }
        }
    }

    val isEditMode: Boolean get() = editPostId != null

    fun submit(onDone: () -> Unit) {
        // Whitespace-only input counts as blank, matching the trimmed values sent below.
        if (title.isBlank() || body.isBlank()) {
            errorMessage = "제목과 내용을 입력해주세요."
            return
        }
        isSaving = true
        viewModelScope.launch {
            val result = if (editPostId != null) {
                repository.update(editPostId, title.trim(), body.trim())
            } else {
                // A null peerId is sent as 0.
                repository.create(peerId ?: 0, title.trim(), body.trim())
            }
            result
                .onSuccess {
                    isSaving = false
                    onDone()
                }
                .onFailure {
                    isSaving = false
                    errorMessage = it.message
                }
        }
    }
}
