/*
 * Wraps each chat board network call in a Kotlin Result, so callers get either domain objects or
 * an exception carrying an error message. Each method builds a request object, awaits the
 * suspending api call, and reports success only when the response status is successful and, for
 * calls that return data, the body is present. Every failure message is whatever parseApiError
 * derives from the raw error body text. The only state is the injected api, so the methods have no
 * required call order. An exception thrown by the api call itself is not caught here and reaches
 * the caller.
 */
package org.d32.sag.data.repo

import org.d32.sag.data.api.ChatBoardApi
import org.d32.sag.data.api.ChatBoardCommentCreateRequest
import org.d32.sag.data.api.ChatBoardCommentDeleteRequest
import org.d32.sag.data.api.ChatBoardCommentUpdateRequest
import org.d32.sag.data.api.ChatBoardCreateRequest
import org.d32.sag.data.api.ChatBoardDeleteRequest
import org.d32.sag.data.api.ChatBoardPostIdRequest
import org.d32.sag.data.api.ChatBoardUpdateRequest
import org.d32.sag.data.api.parseApiError
import org.d32.sag.domain.model.ChatBoardComment
import org.d32.sag.domain.model.ChatBoardPost

class ChatBoardRepository(private val api: ChatBoardApi) {

    suspend fun list(withUserId: Int): Result<List<ChatBoardPost>> {
        val res = api.list(with = withUserId)
        val body = res.body()
        // A successful status with a null body is treated as a failure, not as an empty list.
        return if (res.isSuccessful && body != null) {
            Result.success(body.posts)
        } else {
            // When there is no error body, the safe call passes null to parseApiError, and its
            // result becomes the exception message.
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    suspend fun detail(id: Int): Result<ChatBoardDetailData> {
        val res = api.detail(id = id)
        val body = res.body()
        return if (res.isSuccessful && body != null) {
            // Post and comments come from one response and are returned together, so they always
            // belong to the same fetch.
            Result.success(ChatBoardDetailData(body.post, body.comments))
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    suspend fun create(toUserId: Int, title: String, body: String): Result<ChatBoardPost> {
        // The named argument body is the request, while the String parameter body is the post
        // text, which is why the response is held in resBody.
        val res = api.create(body = ChatBoardCreateRequest(toUserId, title, body))
        val resBody = res.body()
        return if (res.isSuccessful && resBody != null) {
            Result.success(resBody.post)
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    suspend fun update(id: Int, title: String, body: String): Result<ChatBoardPost> {
        val res = api.update(body = ChatBoardUpdateRequest(id, title, body))
        val resBody = res.body()
        return if (res.isSuccessful && resBody != null) {
            Result.success(resBody.post)
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    suspend fun delete(id: Int): Result<Unit> {
        val res = api.delete(body = ChatBoardDeleteRequest(id))
        // Only the status is checked here, so a successful delete succeeds even when the response
        // has no body.
        return if (res.isSuccessful) {
            Result.success(Unit)
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    suspend fun createComment(postId: Int, body: String): Result<ChatBoardComment> {
        val res = api.createComment(body = ChatBoardCommentCreateRequest(postId, body))
        val resBody = res.body()
        return if (res.isSuccessful && resBody != null) {
            Result.success(resBody.comment)
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    /**
     * Updates by comment id alone. The post id is not sent.
     */
    suspend fun updateComment(id: Int, body: String): Result<ChatBoardComment> {
        val res = api.updateComment(body = ChatBoardCommentUpdateRequest(id, body))
        val resBody = res.body()
        return if (res.isSuccessful && resBody != null) {
            Result.success(resBody.comment)
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    suspend fun deleteComment(id: Int): Result<Unit> {
        val res = api.deleteComment(body = ChatBoardCommentDeleteRequest(id))
        // Like delete, this succeeds on status alone and ignores any response body.
        return if (res.isSuccessful) {
            Result.success(Unit)
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    suspend fun like(id: Int): Result<ChatBoardPost> {
        // Succeeds with the post from the response rather than the local copy, so the caller gets
        // the post as the server returned it after the change.
        val res = api.like(body = ChatBoardPostIdRequest(id))
        val resBody = res.body()
        return if (res.isSuccessful && resBody != null) {
            Result.success(resBody.post)
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    suspend fun unlike(id: Int): Result<ChatBoardPost> {
        val res = api.unlike(body = ChatBoardPostIdRequest(id))
        val resBody = res.body()
        return if (res.isSuccessful && resBody != null) {
            Result.success(resBody.post)
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    /**
     * Dislike, undislike and unlike differ from like only in the endpoint they call, and share its
     * null-body and error handling.
     */
    suspend fun dislike(id: Int): Result<ChatBoardPost> {
        val res = api.dislike(body = ChatBoardPostIdRequest(id))
        val resBody = res.body()
        return if (res.isSuccessful && resBody != null) {
            Result.success(resBody.post)
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    suspend fun undislike(id: Int): Result<ChatBoardPost> {
        val res = api.undislike(body = ChatBoardPostIdRequest(id))
        val resBody = res.body()
        return if (res.isSuccessful && resBody != null) {
            Result.success(resBody.post)
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }
}
