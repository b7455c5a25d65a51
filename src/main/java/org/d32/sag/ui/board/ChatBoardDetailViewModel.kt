/*
 * Backs the detail screen of one board post. It holds the post, its comments and the loading and
 * error flags in Compose state that only this class writes. Each action launches a repository call
 * in viewModelScope, and the returned Result either updates that state or stores its failure
 * message in errorMessage. load() has to succeed before the post shows, and until then the vote
 * getters read false and 0.
 */
package org.d32.sag.ui.board

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.d32.sag.data.repo.ChatBoardRepository
import org.d32.sag.domain.model.ChatBoardComment
import org.d32.sag.domain.model.ChatBoardPost

class ChatBoardDetailViewModel(
    private val repository: ChatBoardRepository,
    private val postId: Int
) : ViewModel() {

    var post by mutableStateOf<ChatBoardPost?>(null)
        private set
    var comments by mutableStateOf<List<ChatBoardComment>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isSubmittingComment by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var likeLoading by mutableStateOf(false)
        private set
    var dislikeLoading by mutableStateOf(false)
        private set

    // 좋아요/싫어요 상태와 개수는 서버가 글과 함께 보내준다.
    val liked: Boolean get() = post?.liked ?: false
    val disliked: Boolean get() = post?.disliked ?: false
    val likeCount: Int get() = post?.like_count ?: 0
    val dislikeCount: Int get() = post?.dislike_count ?: 0

    /**
     * isLoading is raised before launch and lowered after either outcome, while errorMessage is
     * cleared only on success.
     */
    fun load() {
        isLoading = true
        viewModelScope.launch {
            repository.detail(postId)
                .onSuccess { detail ->
                    post = detail.post
                    comments = detail.comments
                    errorMessage = null
                }
                .onFailure { errorMessage = it.message }
            isLoading = false
        }
    }

    /**
     * onDone runs only once the server confirms the deletion, and on failure the screen stays with
     * errorMessage set.
     */
    fun delete(onDone: () -> Unit) {
        viewModelScope.launch {
            repository.delete(postId)
                .onSuccess { onDone() }
                .onFailure { errorMessage = it.message }
        }
    }

    fun addComment(body: String, onDone: () -> Unit = {}) {
        val trimmed = body.trim()
        // Ignore blank input and submissions while one is already in flight
        if (trimmed.isEmpty() || isSubmittingComment) return
        // The flag is set before launching, so a second submit before the coroutine ends hits the
        // guard above and is dropped.
        isSubmittingComment = true
        viewModelScope.launch {
            repository.createComment(postId, trimmed)
                .onSuccess {
                    // The created comment is appended instead of reloading, so two comments become
                    // three with no extra detail request.
                    comments = comments + it
                    errorMessage = null
                    onDone()
                }
                .onFailure { errorMessage = it.message }
            isSubmittingComment = false
        }
    }

    /**
     * like and unlike share likeLoading, and dislike and undislike share dislikeLoading, and the
     * lambda picks which flag vote toggles.
     */
    fun like() = vote({ likeLoading = it }, repository::like)
    fun unlike() = vote({ likeLoading = it }, repository::unlike)
    fun dislike() = vote({ dislikeLoading = it }, repository::dislike)
    fun undislike() = vote({ dislikeLoading = it }, repository::undislike)

    /** The server answers with the updated post, which replaces the shown one. */
    private fun vote(setLoading: (Boolean) -> Unit, action: suspend (Int) -> Result<ChatBoardPost>) {
        setLoading(true)
        viewModelScope.launch {
            // liked, likeCount and the other getters read from post, so they follow the
            // replacement at once.
            action(postId)
                .onSuccess { post = it }
                .onFailure { errorMessage = it.message }
            setLoading(false)
        }
    }

    fun deleteComment(commentId: Int) {
        viewModelScope.launch {
            // On success, every comment with that id is removed from the local list without
            // refetching.
            repository.deleteComment(commentId)
                .onSuccess { comments = comments.filterNot { comment -> comment.id == commentId } }
                .onFailure { errorMessage = it.message }
        }
    }
}
