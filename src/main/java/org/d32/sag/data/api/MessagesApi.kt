package org.d32.sag.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Messages API client (chat + locations), served by messages.php.
 */
interface MessagesApi {

    // ── Chat bootstrap & I/O ────────────────────────────────────────────────

    /** Conversation list. */
    @GET("messages.php")
    suspend fun conversations(@Query("action") action: String = "conversations"): Response<ConversationsResponse>

    /** History with a user. Default: last [limit] messages. Older pages pass
     *  [beforeId]; newer ones pass [afterId]. */
    @GET("messages.php")
    suspend fun history(
        @Query("action") action: String = "history",
        @Query("with") with: Int,
        @Query("before_id") beforeId: Int? = null,
        @Query("limit") limit: Int = 50,
        @Query("after_id") afterId: Int? = null,
    ): Response<HistoryResponse>

    /** Send a text message. */
    @POST("messages.php")
    suspend fun sendText(
        @Query("action") action: String = "send",
        @Body body: SendTextRequest,
    ): Response<MessageResponse>

    /** Mark messages as read. */
    @POST("messages.php")
    suspend fun markRead(
        @Query("action") action: String = "read",
        @Body body: ReadRequest,
    ): Response<SimpleResponse>

    /** Leave a conversation. */
    @POST("messages.php")
    suspend fun leaveConversation(
        @Query("action") action: String = "leave",
        @Body body: ReadRequest,
    ): Response<SimpleResponse>

    /** User directory for starting a new conversation. */
    @GET("messages.php")
    suspend fun users(@Query("action") action: String = "users"): Response<UsersResponse>

    /** Add or remove an emoji reaction. */
    @POST("messages.php")
    suspend fun react(
        @Query("action") action: String = "react",
        @Body body: ReactRequest,
    ): Response<MessageResponse>

    // ── Multipart attachments ───────────────────────────────────────────────

    /** Upload a single file as a chat attachment, with a caption in `body`. */
    @Multipart
    @POST("messages.php")
    suspend fun sendAttachment(
        @Query("action") action: String = "send",
        @Part("to") to: RequestBody,
        @Part("body") body: RequestBody?,
        @Part("reply_to") replyTo: RequestBody?,
        @Part attachment: MultipartBody.Part,
    ): Response<MessageResponse>

    // ── Message actions ─────────────────────────────────────────────────────

    /** Edit a message. */
    @POST("messages.php")
    suspend fun editMessage(
        @Query("action") action: String = "edit",
        @Body body: EditMessageRequest,
    ): Response<MessageResponse>

    /** Delete a message. */
    @POST("messages.php")
    suspend fun deleteMessage(
        @Query("action") action: String = "delete",
        @Body body: DeleteMessageRequest,
    ): Response<SimpleResponse>

    // ── Pickers & search ────────────────────────────────────────────────────

    /** Emoticon list via emoticons.php (action=list). */
    @GET("emoticons.php")
    suspend fun emoticons(@Query("action") action: String = "list"): Response<EmoticonListResponse>

    /** Send an emoticon. */
    @POST("messages.php")
    suspend fun sendEmoticon(
        @Query("action") action: String = "send",
        @Body body: SendEmoticonRequest,
    ): Response<MessageResponse>

    /** Search a conversation by free-text query. */
    @GET("messages.php")
    suspend fun search(
        @Query("action") action: String = "search",
        @Query("with") with: Int,
        @Query("q") query: String,
    ): Response<HistoryResponse>

    /** Jump within a conversation, either to a [date] or around a known message id [aroundId]. */
    @GET("messages.php")
    suspend fun jump(
        @Query("action") action: String = "jump",
        @Query("with") with: Int,
        @Query("date") date: String? = null,
        @Query("around_id") aroundId: Int? = null,
    ): Response<JumpResponse>

    /** Media attachments of the conversation with [with]. */
    @GET("messages.php")
    suspend fun media(
        @Query("action") action: String = "media",
        @Query("with") with: Int,
    ): Response<MediaResponse>

    // ── Location ────────────────────────────────────────────────────────────

    /** Send a location request. */
    @POST("messages.php")
    suspend fun requestLocation(
        @Query("action") action: String = "send",
        @Body body: LocationRequestBody,
    ): Response<MessageResponse>

    /** Send a location. */
    @POST("messages.php")
    suspend fun sendLocation(
        @Query("action") action: String = "send",
        @Body body: SendLocationRequest,
    ): Response<MessageResponse>

    /** Log a location. */
    @POST("messages.php")
    suspend fun logLocation(
        @Query("action") action: String = "log_location",
        @Body body: LogLocationRequest,
    ): Response<SimpleResponse>

    /** Most recent location from [with]. */
    @GET("messages.php")
    suspend fun latestLocation(
        @Query("action") action: String = "latest_location",
        @Query("with") with: Int,
    ): Response<LatestLocationResponse>
}
