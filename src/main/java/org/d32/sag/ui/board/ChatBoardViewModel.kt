/*
 * Holds one peer's board posts in Compose state. load() replaces the whole list with the
 * repository's answer, and failures from either call land in errorMessage.
 */
package org.d32.sag.ui.board

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.d32.sag.data.repo.ChatBoardRepository
import org.d32.sag.domain.model.ChatBoardPost

class ChatBoardViewModel(
    private val repository: ChatBoardRepository,
    private val peerId: Int
) : ViewModel() {

    var posts by mutableStateOf<List<ChatBoardPost>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    fun load() {
        isLoading = true
        viewModelScope.launch {
            repository.list(peerId)
                .onSuccess {
                    posts = it
                    errorMessage = null
                }
                .onFailure { errorMessage = it.message }
            isLoading = false
        }
    }

    /**
     * A successful delete triggers a full load() instead of a local removal, so isLoading rises
     * again and the list matches the server.
     */
    fun deletePost(id: Int) {
        viewModelScope.launch {
            repository.delete(id)
                .onSuccess { load() }
                .onFailure { errorMessage = it.message }
        }
    }
}
