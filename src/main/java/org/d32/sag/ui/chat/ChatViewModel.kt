/*
 * Keeps one conversation's message window as Compose state, fed by socket events and by repository
 * calls for history, paging, jumps, search and sending. The list in `messages` is always rebuilt
 * from `byId` sorted by id, or emptied together with it. A jump to a date or message replaces the
 * window and sets `isJumpedAway`, which stops `loadHistory` and filters incoming messages that
 * fall outside the rendered range; `returnToLatest` undoes this. The counters `windowGeneration`
 * and `searchGeneration` let results of superseded requests be dropped. Easter-egg state records
 * the ids of messages that triggered an effect.
 */
package org.d32.sag.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.d32.sag.data.repo.MessageRepository
import org.d32.sag.data.ws.ChatEvent
import org.d32.sag.domain.model.Emoticon
import org.d32.sag.domain.model.Message

/**
 * `peerId` is the other participant; socket events are filtered by it, so only this conversation's
 * traffic reaches the window.
 */
class ChatViewModel(
    private val messageRepository: MessageRepository,
    private val peerId: Int
) : ViewModel() {
    /**
     * Ascending by id and derived from `byId`; it is never assigned out of order.
     */
    var messages by mutableStateOf<List<Message>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isLoadingOlder by mutableStateOf(false)
        private set
    /**
     * Starts true so the first `loadOlder` after history may request a page. `hasMoreNewer` starts
     * false because the latest window has nothing newer to load.
     */
    var hasMoreOlder by mutableStateOf(true)
        private set
    var isLoadingNewer by mutableStateOf(false)
        private set
    var hasMoreNewer by mutableStateOf(false)
        private set
    // Direction of the page load that failed last, or null when none failed.
    private var failedPageNewer by mutableStateOf<Boolean?>(null)
    val hasPageLoadError: Boolean
        get() = failedPageNewer != null
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var isJumpedAway by mutableStateOf(false)
        private set
    var searchResults by mutableStateOf<List<Message>>(emptyList())
        private set
    var isSearching by mutableStateOf(false)
        private set
    /**
     * Keyed by message id, so copies of the same message from the socket, a send response and
     * history collapse into one entry, and the last copy written wins.
     */
    private val byId = linkedMapOf<Int, Message>()
    private var searchJob: Job? = null
    private var searchGeneration = 0
    // Bumped whenever the message window is replaced, so stale page results are dropped.
    private var windowGeneration = 0
    /**
     * Holds the id of the last message that triggered the effect. `starRainId` works the same way.
     */
    var heartCelebrationId by mutableStateOf<Int?>(null)
        private set
    var starRainId by mutableStateOf<Int?>(null)
        private set
    /**
     * Never cleared, so a message id that was celebrated once never triggers again, even after the
     * window is reset or reloaded.
     */
    private val celebratedMessageIds = mutableSetOf<Int>()
    /**
     * Maps each easter egg to the id of the latest message that triggered it.
     */
    var easterEggEvents by mutableStateOf<Map<EasterEgg, Int>>(emptyMap())
        private set
    var emoticons by mutableStateOf<List<Emoticon>>(emptyList())
        private set
    var isLoadingEmoticons by mutableStateOf(false)
        private set

    init {
        // Collected for the lifetime of `viewModelScope`. Both a reconnect and a read receipt from
        // the peer reload history, which merges into the current window.
        messageRepository.socketEvents.onEach { event ->
            when (event) {
                is ChatEvent.NewMessage -> {
                    val message = event.message
                    val isConversation = message.sender_id == peerId || message.receiver_id == peerId
                    if (isConversation) {
                        receiveNewMessage(message)
                        // Only messages sent by the peer are marked read, not the user's own
                        // echoed messages.
                        if (message.sender_id == peerId) markRead()
                    }
                }
                is ChatEvent.MessageDeleted -> removeMessage(event.id)
                is ChatEvent.MessagesRead -> if (event.readerId == peerId) loadHistory()
                is ChatEvent.ConversationLeft -> if (event.userA == peerId || event.userB == peerId) clearMessages()
                is ChatEvent.Connected -> loadHistory()
                is ChatEvent.Disconnected -> Unit
                // Call events are handled by CallManager.
                else -> Unit
            }
        }.launchIn(viewModelScope)
    }

    fun loadEmoticons(force: Boolean = false) {
        // Skips the load when emoticons are already present or a load is in flight, unless `force`
        // is set. A failure leaves the list unchanged, so a later call can retry.
        if (!force && (emoticons.isNotEmpty() || isLoadingEmoticons)) return
        isLoadingEmoticons = true
        viewModelScope.launch {
            messageRepository.emoticons()
                .onSuccess { emoticons = it }
            isLoadingEmoticons = false
        }
    }

    fun sendEmoticon(emoticonUrl: String, emoticonName: String? = null, replyToId: Int? = null) {
        viewModelScope.launch {
            messageRepository.sendEmoticon(peerId, emoticonUrl, emoticonName, replyToId)
                .onSuccess(::addOrReplace)
                .onFailure { errorMessage = it.message }
        }
    }

    private fun receiveNewMessage(message: Message) {
        // Runs before `addOrReplace` at the end, because once the message is added the
        // `containsKey` check would always fail. `add` returns false for an id that was already
        // celebrated.
        if (!byId.containsKey(message.id) && celebratedMessageIds.add(message.id)) {
            if (hasHeartCelebration(message.body)) {
                heartCelebrationId = message.id
            }
            if (hasStarRain(message.body)) {
                starRainId = message.id
            }
            val events = mutableSetOf<EasterEgg>()
            events += messageEasterEggs(message.body)
            // Checks every earlier message (smaller id) in the current window against this one
            // with `isHeartExchange`.
            if (containsHeart(message.body) && byId.values.any { previous ->
                    previous.id < message.id && isHeartExchange(
                        previous.sender_id,
                        previous.body,
                        previous.created_at,
                        message.sender_id,
                        message.body,
                        message.created_at
                    )
                }) {
                events += EasterEgg.HEART_EXCHANGE
            }
            if (events.isNotEmpty()) {
                // The map `+` overwrites an existing entry for the same egg with the new id, so
                // observers see a changed value even when the same egg repeats.
                easterEggEvents = easterEggEvents + events.associateWith { message.id }
            }
        }
        addOrReplace(message)
    }

    fun loadHistory() {
        // Skipped while jumped away, because merging the latest messages into a historical window
        // would break its contiguous range.
        if (isJumpedAway) return
        val generation = windowGeneration
        isLoading = true
        viewModelScope.launch {
            messageRepository.history(peerId)
                .onSuccess {
                    // Merges into `byId` instead of replacing it, so pages loaded earlier stay in
                    // the window.
                    if (generation == windowGeneration && !isJumpedAway) {
                        it.forEach(::addOrReplace); errorMessage = null
                    }
                }
                .onFailure { if (generation == windowGeneration) errorMessage = it.message }
            // `isLoading` is cleared and `markRead` is sent whether the request failed or its
            // result was dropped as stale.
            isLoading = false
            markRead()
        }
    }

    fun loadOlder() {
        loadPage(newer = false)
    }

    fun loadNewer() {
        loadPage(newer = true)
    }

    fun retryPage() {
        // Does nothing unless a page load failed; retries in the same direction.
        val retryNewer = failedPageNewer ?: return
        failedPageNewer = null
        errorMessage = null
        loadPage(retryNewer)
    }

    private fun loadPage(newer: Boolean) {
        // Only one page load runs at a time, in either direction.
        if (isLoadingOlder || isLoadingNewer) return
        if (newer && !hasMoreNewer || !newer && !hasMoreOlder) return
        // The cursor is the newest id for newer pages and the oldest id for older ones; an empty
        // window loads nothing.
        val cursor = (if (newer) messages.lastOrNull() else messages.firstOrNull())?.id ?: return
        val generation = windowGeneration
        if (newer) {
            isLoadingNewer = true
        } else {
            isLoadingOlder = true
        }
        viewModelScope.launch {
            try {
                messageRepository.history(
                    withUserId = peerId,
                    beforeId = if (newer) null else cursor,
                    afterId = if (newer) cursor else null
                )
                    .onSuccess { page ->
                        if (generation != windowGeneration) return@onSuccess
                        // A full page of 50 means more messages may follow in that direction.
                        if (newer) hasMoreNewer = page.size == 50 else hasMoreOlder = page.size == 50
                        // Writes `byId` directly instead of calling `addOrReplace`, whose
                        // jumped-away range filter would reject the page that extends the range.
                        page.forEach { byId[it.id] = it }
                        messages = byId.values.sortedBy { it.id }
                        failedPageNewer = null
                        errorMessage = null
                    }
                    .onFailure {
                        if (generation != windowGeneration) return@onFailure
                        failedPageNewer = newer
                        errorMessage = it.message ?: "메시지를 불러오지 못했습니다."
                    }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine stops. Other exceptions are reported
                // the same way as a failed result.
                throw cancelled
            } catch (exception: Exception) {
                if (generation != windowGeneration) return@launch
                failedPageNewer = newer
                errorMessage = exception.message ?: "메시지를 불러오지 못했습니다."
            } finally {
                // A stale load leaves the flag alone: `resetWindow` has already cleared it, and a
                // newer load may now own it.
                if (generation == windowGeneration) {
                    if (newer) isLoadingNewer = false else isLoadingOlder = false
                }
            }
        }
    }

    private fun resetWindow() {
        // Invalidates every history or page request that captured the previous generation.
        windowGeneration++
        failedPageNewer = null
        isLoadingOlder = false
        isLoadingNewer = false
        errorMessage = null
    }

    private fun applyJumpResult(
        list: List<Message>,
        anchorId: Int?,
        onDone: (Int?) -> Unit
    ) {
        // Resets first, so pending loads for the old window are discarded before the new list is
        // installed.
        resetWindow()
        isJumpedAway = true
        // A non-empty jump result allows paging newer. With an empty one there is no cursor, so
        // `loadPage` returns in any case.
        hasMoreNewer = list.isNotEmpty()
        byId.clear()
        list.forEach { byId[it.id] = it }
        messages = byId.values.sortedBy { it.id }
        hasMoreOlder = true
        // The anchor id is passed on as the repository returned it, possibly null.
        onDone(anchorId)
    }

    /**
     * On failure the current window stays as it is and only `errorMessage` is set.
     */
    fun jumpToDate(date: String, onDone: (Int?) -> Unit) {
        viewModelScope.launch {
            messageRepository.jumpToDate(peerId, date)
                .onSuccess { (list, anchorId) -> applyJumpResult(list, anchorId, onDone) }
                .onFailure { errorMessage = it.message }
        }
    }

    fun jumpToMessage(id: Int, onDone: (Int?) -> Unit) {
        viewModelScope.launch {
            messageRepository.jumpToMessage(peerId, id)
                .onSuccess { (list, anchorId) -> applyJumpResult(list, anchorId, onDone) }
                .onFailure { errorMessage = it.message }
        }
    }

    fun returnToLatest() {
        resetWindow()
        hasMoreNewer = false
        byId.clear()
        messages = emptyList()
        hasMoreOlder = true
        // Must be false before `loadHistory`, which otherwise returns immediately.
        isJumpedAway = false
        loadHistory()
    }

    fun search(query: String) {
        // Cancels the previous search and bumps the generation, so only the latest query can
        // publish results. A blank query just clears.
        searchJob?.cancel()
        val generation = ++searchGeneration
        val term = query.trim()
        searchResults = emptyList()
        isSearching = term.isNotEmpty()
        if (term.isEmpty()) return
        searchJob = viewModelScope.launch {
            try {
                // Debounce: a call within 250 ms cancels this job before the request is sent.
                delay(250)
                messageRepository.search(peerId, term)
                    .onSuccess {
                        if (generation == searchGeneration) {
                            // Keeps the first occurrence of each id.
                            searchResults = it.distinctBy(Message::id)
                        }
                    }
                    .onFailure { if (generation == searchGeneration) errorMessage = it.message }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                if (generation == searchGeneration) errorMessage = exception.message
            } finally {
                // Only the current generation clears the flag, so a cancelled older job cannot
                // hide the indicator of a newer search.
                if (generation == searchGeneration) isSearching = false
            }
        }
    }

    fun clearSearch() {
        searchJob?.cancel()
        // Bumping the generation also drops any result from a job that finishes despite the
        // cancel.
        searchGeneration++
        searchResults = emptyList()
        isSearching = false
    }

    fun sendText(text: String, replyToId: Int? = null) {
        val body = text.trim()
        if (body.isEmpty()) return
        viewModelScope.launch {
            // Goes through `receiveNewMessage` instead of `addOrReplace`, so the user's own text
            // can trigger easter eggs, and a later socket echo finds the id already known and does
            // not celebrate it again.
            messageRepository.sendText(peerId, body, replyToId).onSuccess(::receiveNewMessage).onFailure { errorMessage = it.message }
        }
    }

    fun sendLocation(latitude: Double, longitude: Double, replyToId: Int? = null) {
        viewModelScope.launch {
            messageRepository.sendLocation(peerId, latitude, longitude, replyToId)
                .onSuccess(::addOrReplace)
                .onFailure { errorMessage = it.message }
        }
    }

    /**
     * Reports the outcome through `onResult` in addition to setting `errorMessage` on failure.
     */
    fun requestLocation(
        replyToId: Int? = null,
        onResult: (Boolean, String?) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            messageRepository.requestLocation(peerId, replyToId)
                .onSuccess {
                    addOrReplace(it)
                    onResult(true, null)
                }
                .onFailure {
                    errorMessage = it.message
                    onResult(false, it.message)
                }
        }
    }

    fun sendAttachment(file: File, mimeType: String, displayName: String, replyToId: Int? = null) {
        viewModelScope.launch {
            messageRepository.sendAttachment(peerId, file, mimeType, displayName, replyToId = replyToId)
                .onSuccess(::addOrReplace)
                .onFailure { errorMessage = it.message }
        }
    }

    fun deleteMessage(id: Int) {
        viewModelScope.launch {
            // Removes the message only after the server confirms. A `MessageDeleted` event for the
            // same id is harmless, since removing a missing key changes nothing.
            messageRepository.deleteMessage(id).onSuccess { removeMessage(id) }.onFailure { errorMessage = it.message }
        }
    }

    fun editMessage(id: Int, text: String) {
        val body = text.trim()
        if (body.isEmpty()) return
        viewModelScope.launch {
            messageRepository.editMessage(id, body).onSuccess(::addOrReplace).onFailure { errorMessage = it.message }
        }
    }

    fun react(messageId: Int, emoji: String) {
        viewModelScope.launch {
            messageRepository.react(messageId, emoji).onSuccess(::addOrReplace).onFailure { errorMessage = it.message }
        }
    }

    private fun removeMessage(id: Int) {
        byId.remove(id)
        messages = byId.values.sortedBy { it.id }
    }

    private fun clearMessages() {
        resetWindow()
        isJumpedAway = false
        hasMoreNewer = false
        byId.clear()
        messages = emptyList()
        hasMoreOlder = true
    }

    /**
     * Sent without waiting on the caller; the result is ignored.
     */
    private fun markRead() {
        viewModelScope.launch {
            messageRepository.markRead(peerId)
        }
    }

    private fun addOrReplace(message: Message) {
        // When jumped away, an unknown id outside the rendered range is dropped: below the first
        // id, or above the last id while newer pages remain. For example, with ids 100 to 149
        // shown and `hasMoreNewer` true, message 500 is dropped and 120 is kept. Known ids are
        // always replaced, and with an empty window every new id is dropped.
        if (isJumpedAway && !byId.containsKey(message.id)) {
            val firstRenderedId = messages.firstOrNull()?.id ?: return
            val lastRenderedId = messages.lastOrNull()?.id ?: return
            if (message.id < firstRenderedId || hasMoreNewer && message.id > lastRenderedId) return
        }
        byId[message.id] = message
        messages = byId.values.sortedBy { it.id }
    }
}
