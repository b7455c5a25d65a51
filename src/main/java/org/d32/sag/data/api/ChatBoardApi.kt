/*
 * Declares Retrofit calls to one server script, chat_board.php, where the action query parameter
 * picks the operation. Reads use GET with query values, and writes use POST with a serialized
 * body. Each method defaults its action, so callers usually pass only an id or a body.
 */
package org.d32.sag.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ChatBoardApi {
    /**
     * Only with needs a value, so list(with = 5) sends action=list&with=5.
     */
    @GET("chat_board.php")
    suspend fun list(@Query("action") action: String = "list", @Query("with") with: Int): Response<ChatBoardListResponse>

    @GET("chat_board.php")
    suspend fun detail(@Query("action") action: String = "detail", @Query("id") id: Int): Response<ChatBoardDetailResponse>

    /**
     * Create and update both answer with ChatBoardPostResponse, so callers read back the stored
     * post the same way.
     */
    @POST("chat_board.php")
    suspend fun create(@Query("action") action: String = "create", @Body body: ChatBoardCreateRequest): Response<ChatBoardPostResponse>

    @POST("chat_board.php")
    suspend fun update(@Query("action") action: String = "update", @Body body: ChatBoardUpdateRequest): Response<ChatBoardPostResponse>

    /**
     * Delete answers with SimpleResponse, not the post.
     */
    @POST("chat_board.php")
    suspend fun delete(@Query("action") action: String = "delete", @Body body: ChatBoardDeleteRequest): Response<SimpleResponse>

    /**
     * Comment actions carry a comment_ prefix, which keeps them apart from post actions on the
     * same script.
     */
    @POST("chat_board.php")
    suspend fun createComment(@Query("action") action: String = "comment_create", @Body body: ChatBoardCommentCreateRequest): Response<ChatBoardCommentResponse>

    @POST("chat_board.php")
    suspend fun updateComment(@Query("action") action: String = "comment_update", @Body body: ChatBoardCommentUpdateRequest): Response<ChatBoardCommentResponse>

    @POST("chat_board.php")
    suspend fun deleteComment(@Query("action") action: String = "comment_delete", @Body body: ChatBoardCommentDeleteRequest): Response<SimpleResponse>

    /**
     * Like and dislike actions return the post with its updated counts and flags.
     */
    @POST("chat_board.php")
    suspend fun like(@Query("action") action: String = "like", @Body body: ChatBoardPostIdRequest): Response<ChatBoardPostResponse>

    /**
     * Unlike and undislike reuse ChatBoardPostIdRequest, so each body names the post by the same
     * request type.
     */
    @POST("chat_board.php")
    suspend fun unlike(@Query("action") action: String = "unlike", @Body body: ChatBoardPostIdRequest): Response<ChatBoardPostResponse>

    @POST("chat_board.php")
    suspend fun dislike(@Query("action") action: String = "dislike", @Body body: ChatBoardPostIdRequest): Response<ChatBoardPostResponse>

    @POST("chat_board.php")
    suspend fun undislike(@Query("action") action: String = "undislike", @Body body: ChatBoardPostIdRequest): Response<ChatBoardPostResponse>
}
