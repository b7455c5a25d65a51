/*
 * Keeps the list of users for starting a new chat as Compose state, which stays empty until load()
 * fetches it from the message repository.
 */
package org.d32.sag.ui.conversations

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.d32.sag.data.repo.MessageRepository
import org.d32.sag.domain.model.User

class NewChatViewModel(
    private val messageRepository: MessageRepository,
) : ViewModel() {
    var users by mutableStateOf<List<User>>(emptyList())
        private set

    fun load() {
        viewModelScope.launch {
            // A failed fetch leaves the current list as it was and sets no error state.
            messageRepository.users().onSuccess { users = it }
        }
    }
}
