/*
 * Keeps one peer's chat media list in Compose state, loaded through the message repository. load
 * fetches the list, while deletePhotos deletes each selected message in turn, refetches the list,
 * then invokes the callback.
 */
package org.d32.sag.ui.photoalbum

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.d32.sag.data.repo.MessageRepository
import org.d32.sag.domain.model.ChatPhoto

/**
 * 채팅방 미디어 앨범 ViewModel.
 */
class PhotoAlbumViewModel(
    private val messageRepository: MessageRepository,
    private val peerId: Int,
) : ViewModel() {

    /**
     * Replaced only by a successful fetch, so a failed fetch leaves the previous list shown.
     */
    var photos by mutableStateOf<List<ChatPhoto>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    fun load() {
        isLoading = true
        viewModelScope.launch {
            messageRepository.media(peerId)
                .onSuccess { photos = it; errorMessage = null }
                .onFailure { errorMessage = it.message }
            isLoading = false
        }
    }

    /**
     * 선택된 사진/영상들을 하나씩 삭제한 뒤 목록을 새로고침.
     */
    fun deletePhotos(ids: Set<Int>, onDone: () -> Unit) {
        // An empty selection returns without starting work or calling onDone.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            isLoading = true
            var failCount = 0
            for (id in ids) {
                // A failure is counted and the loop continues.
                messageRepository.deleteMessage(id).onFailure { failCount++ }
            }
            // 새로고침
            messageRepository.media(peerId).onSuccess { photos = it }
            isLoading = false
            // Reflects deletion failures only, so a failed refetch is not reported; for example,
            // three ids with one failure gives a count of 1.
            errorMessage = if (failCount > 0) "$failCount 개 삭제에 실패했습니다." else null
            onDone()
        }
    }
}
