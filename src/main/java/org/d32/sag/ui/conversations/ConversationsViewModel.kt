package org.d32.sag.ui.conversations

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.d32.sag.data.repo.AuthRepository
import org.d32.sag.data.repo.MessageRepository
import org.d32.sag.data.ws.ChatEvent
import org.d32.sag.domain.model.Conversation
import org.d32.sag.domain.model.Message

/**
 * myUserId decides which side of each message is the peer and whether it adds to the unread count.
 */
class ConversationsViewModel(
    private val messageRepository: MessageRepository,
    private val authRepository: AuthRepository,
    private val myUserId: Int,
) : ViewModel() {
    var conversations by mutableStateOf<List<Conversation>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    init {
        // Apply new messages to the in-memory list directly; reload the
        // list for the other events that change it.
        messageRepository.socketEvents
            .onEach { event ->
                when (event) {
                    is ChatEvent.NewMessage -> applyNewMessage(event.message)
                    is ChatEvent.MessagesRead,
                    is ChatEvent.ConversationLeft,
                    is ChatEvent.Connected -> load()
                    // A deleted last message must not outrank the server's preview in the merge.
                    is ChatEvent.MessageDeleted -> {
                        conversations = conversations.map {
                            if (it.last_message_id == event.id) it.copy(last_message_id = null) else it
                        }
                        load()
                    }
                    else -> Unit
                }
            }
            .launchIn(viewModelScope)
    }

    private fun applyNewMessage(message: Message) {
        // Conversation ids are matched against the other user's id, so for a message we sent, the
        // peer is the receiver.
        val peerId = if (message.sender_id == myUserId) message.receiver_id else message.sender_id
        val index = conversations.indexOfFirst { it.id == peerId }
        if (index < 0) {
            // Conversation we don't know yet — fall back to a reload.
            load()
            return
        }
        val existing = conversations[index]
        // A reload that came first may already hold this message; counting it again would add a
        // second unread for it.
        if ((existing.last_message_id ?: 0) >= message.id) return
        val updated = existing.copy(
            last_message_id = message.id,
            last_message_body = message.body,
            last_message_attachment_type = message.attachment_type,
            last_message_attachment_name = message.attachment_name,
            last_message_time = message.created_at,
            // Our own messages don't count against our unread badge.
            unread_count = if (message.sender_id == myUserId) {
                existing.unread_count
            } else {
                existing.unread_count + 1
            },
        )
        // The updated conversation moves to the front and the rest keep their order, so updating
        // index 2 of [a, b, c, d] gives [c, a, b, d].
        conversations = listOf(updated) + conversations.filterIndexed { i, _ -> i != index }
    }

    fun load() {
        isLoading = true
        viewModelScope.launch {
            messageRepository.conversations()
                .onSuccess { fresh ->
                    // When our in-memory copy of a conversation has a newer
                    // last message than the server's snapshot, keep ours.
                    val localById = conversations.associateBy { it.id }
                    conversations = fresh.map { server ->
                        val local = localById[server.id]
                        val localLastId = local?.last_message_id
                        val serverLastId = server.last_message_id
                        // A higher message id counts as newer. A local id of 42 against a server
                        // id of 40 keeps the local copy. If either id is null, the server copy
                        // wins.
                        if (local != null && localLastId != null && serverLastId != null &&
                            localLastId > serverLastId
                        ) {
                            local
                        } else {
                            server
                        }
                    }
                    errorMessage = null
                }
                .onFailure { errorMessage = it.message }
            // This runs after either branch, so a failed load also clears the loading flag.
            isLoading = false
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            authRepository.logout()
            // onDone runs only after logout has returned.
            onDone()
        }
    }

    fun leave(withUserId: Int) {
        viewModelScope.launch {
            // A successful leave reloads the whole list rather than editing it in memory.
            messageRepository.leaveConversation(withUserId)
                .onSuccess { load() }
                .onFailure { errorMessage = it.message }
        }
    }
}
