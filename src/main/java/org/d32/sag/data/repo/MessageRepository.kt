/*
 * Turns the chat server's HTTP endpoints into suspend calls that return a Kotlin Result, and
 * passes the chat socket's event stream through unchanged. Most calls follow the same path: build
 * a request object, await the response, and then pick one field out of the body. A call counts as
 * a success only when the response is successful and, for calls that return data, its body is
 * non-null. Otherwise the error body text goes through parseApiError to become the Exception
 * message. Exceptions thrown by the API calls themselves reach the caller, except in markRead. The
 * class keeps no state beyond its two collaborators, so calls need no particular order.
 */
package org.d32.sag.data.repo

import java.io.File
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.d32.sag.data.api.DeleteMessageRequest
import org.d32.sag.data.api.EditMessageRequest
import org.d32.sag.data.api.LocationRequestBody
import org.d32.sag.data.api.LogLocationRequest
import org.d32.sag.data.api.MessagesApi
import org.d32.sag.data.api.ReactRequest
import org.d32.sag.data.api.ReadRequest
import org.d32.sag.data.api.SendEmoticonRequest
import org.d32.sag.data.api.SendLocationRequest
import org.d32.sag.data.api.SendTextRequest
import org.d32.sag.data.api.parseApiError
import org.d32.sag.data.ws.ChatEvent
import org.d32.sag.data.ws.ChatSocket
import org.d32.sag.domain.model.ChatPhoto
import org.d32.sag.domain.model.Conversation
import org.d32.sag.domain.model.Emoticon
import org.d32.sag.domain.model.Message
import org.d32.sag.domain.model.User

class MessageRepository(
    private val api: MessagesApi,
    private val chatSocket: ChatSocket,
) {
    /**
     * This is the socket's own flow, not a copy. Nothing here connects the socket, so collectors
     * only get events once something else has started it.
     */
    val socketEvents: SharedFlow<ChatEvent> = chatSocket.events

    suspend fun conversations(): Result<List<Conversation>> {
        val response = api.conversations()
        val body = response.body()
        // A successful response with a null body still becomes a failure. In that case the error
        // body is normally absent, so parseApiError receives null.
        return if (response.isSuccessful && body != null) Result.success(body.conversations)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    suspend fun users(): Result<List<User>> {
        val response = api.users()
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.users)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    /**
     * With only withUserId given, the request asks for up to 50 messages with no before or after
     * cursor. Passing beforeId pages toward older messages, and afterId toward newer ones.
     */
    suspend fun history(
        withUserId: Int,
        beforeId: Int? = null,
        limit: Int = 50,
        afterId: Int? = null,
    ): Result<List<Message>> {
        val response = api.history(with = withUserId, beforeId = beforeId, limit = limit, afterId = afterId)
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.messages)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    suspend fun sendText(toUserId: Int, text: String, replyToId: Int? = null): Result<Message> {
        val response = api.sendText(body = SendTextRequest(toUserId, text, replyToId))
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.message)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    suspend fun sendLocation(toUserId: Int, latitude: Double, longitude: Double, replyToId: Int? = null): Result<Message> {
        val response = api.sendLocation(body = SendLocationRequest(toUserId, latitude, longitude, replyToId))
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.message)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    suspend fun requestLocation(toUserId: Int, replyToId: Int? = null): Result<Message> {
        // The fixed type string "location_request" marks this message as a request for the peer's
        // location, not a location itself.
        val response = api.requestLocation(body = LocationRequestBody(toUserId, "location_request", replyToId))
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.message)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    suspend fun sendAttachment(
        toUserId: Int,
        file: File,
        mimeType: String,
        displayName: String,
        caption: String? = null,
        replyToId: Int? = null,
    ): Result<Message> {
        // Every text field is sent as a text/plain part. For example, toUserId 7 becomes the part
        // body "7".
        val toPart = toUserId.toString().toRequestBody("text/plain".toMediaType())
        // A null caption or replyToId gives a null part, which is passed to the API unchanged.
        val captionPart = caption?.toRequestBody("text/plain".toMediaType())
        val replyToPart = replyToId?.toString()?.toRequestBody("text/plain".toMediaType())
        // toMediaType throws IllegalArgumentException for a malformed MIME string, before any
        // request is made. The file is only read when the request body is written, so it must
        // still exist until the call finishes.
        val fileBody = file.asRequestBody(mimeType.toMediaType())
        // The form field is always named "attachment". displayName is used as the filename, not
        // the name of the file on disk.
        val part = MultipartBody.Part.createFormData("attachment", displayName, fileBody)
        val response = api.sendAttachment(to = toPart, body = captionPart, replyTo = replyToPart, attachment = part)
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.message)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    /**
     * Any failure is discarded: thrown exceptions are caught by runCatching, and an unsuccessful
     * response is never checked. Callers get no signal either way.
     */
    suspend fun markRead(withUserId: Int) {
        runCatching { api.markRead(body = ReadRequest(withUserId)) }
    }

    /**
     * Success depends only on the status, and the response body is ignored.
     */
    suspend fun deleteMessage(id: Int): Result<Unit> {
        val response = api.deleteMessage(body = DeleteMessageRequest(id))
        return if (response.isSuccessful) Result.success(Unit)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    /**
     * The parameter is the new message text. It shadows the usual local name, which is why the
     * response is held in responseBody.
     */
    suspend fun editMessage(id: Int, body: String): Result<Message> {
        val response = api.editMessage(body = EditMessageRequest(id, body))
        val responseBody = response.body()
        return if (response.isSuccessful && responseBody != null) Result.success(responseBody.message)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    /**
     * emoji is passed as is, including null, inside ReactRequest.
     */
    suspend fun react(messageId: Int, emoji: String?): Result<Message> {
        val response = api.react(body = ReactRequest(messageId, emoji))
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.message)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    suspend fun media(withUserId: Int): Result<List<ChatPhoto>> {
        val response = api.media(with = withUserId)
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.photos)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    /**
     * The result pairs the returned window of messages with body.anchor_id. The anchor may be
     * null, so callers must handle a window that has no anchor message.
     */
    suspend fun jumpToDate(withUserId: Int, date: String): Result<Pair<List<Message>, Int?>> {
        val response = api.jump(with = withUserId, date = date)
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.messages to body.anchor_id)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    /**
     * This uses the same jump endpoint as jumpToDate, keyed by aroundId instead of date, and
     * returns the same pair shape.
     */
    suspend fun jumpToMessage(withUserId: Int, messageId: Int): Result<Pair<List<Message>, Int?>> {
        val response = api.jump(with = withUserId, aroundId = messageId)
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.messages to body.anchor_id)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    suspend fun search(withUserId: Int, query: String): Result<List<Message>> {
        val response = api.search(with = withUserId, query = query)
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.messages)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    /**
     * A successful result may hold null, which means the body was present but carried no location
     * message.
     */
    suspend fun latestPeerLocation(withUserId: Int): Result<Message?> {
        val response = api.latestLocation(with = withUserId)
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.message)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    /**
     * Notify the peer that we left the conversation.
     */
    suspend fun leaveConversation(withUserId: Int): Result<Unit> {
        // This reuses the ReadRequest body type, so the same peer id payload as markRead is sent
        // to the leave endpoint.
        val response = api.leaveConversation(body = ReadRequest(withUserId))
        return if (response.isSuccessful) Result.success(Unit)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    /** Report the current location to the server. */
    suspend fun logLocation(latitude: Double, longitude: Double, accuracyMeters: Float? = null): Result<Unit> {
        // A null accuracyMeters is passed through in the request. Only the response status decides
        // the result.
        val response = api.logLocation(body = LogLocationRequest(latitude, longitude, accuracyMeters))
        return if (response.isSuccessful) Result.success(Unit)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    /** Fetch the emoticon library. */
    suspend fun emoticons(): Result<List<Emoticon>> {
        val response = api.emoticons()
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.emoticons)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }

    /** Send a chat emoticon. */
    suspend fun sendEmoticon(
        toUserId: Int,
        emoticonUrl: String,
        emoticonName: String? = null,
        replyToId: Int? = null,
    ): Result<Message> {
        // The fixed type string "emoticon" tags the message. The emoticon is identified by its
        // URL, with its name optional.
        val response = api.sendEmoticon(body = SendEmoticonRequest(toUserId, "emoticon", emoticonUrl, emoticonName, replyToId))
        val body = response.body()
        return if (response.isSuccessful && body != null) Result.success(body.message)
        else Result.failure(Exception(parseApiError(response.errorBody()?.string())))
    }
}
