/*
 * STAND-IN — not part of the app: the state and the *.php actions of the backend replacement
 * ([Backend]), written from the app's callers (data/api, the repositories, ChatSocket). Requests
 * and replies are the app's own DTOs; failures answer {"error": "..."} with a 4xx.
 */
package org.d32.sag.backend

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import org.d32.sag.data.api.CalendarEventRequest
import org.d32.sag.data.api.CalendarEventResponse
import org.d32.sag.data.api.CalendarEventsResponse
import org.d32.sag.data.api.ChatBoardCommentCreateRequest
import org.d32.sag.data.api.ChatBoardCommentDeleteRequest
import org.d32.sag.data.api.ChatBoardCommentResponse
import org.d32.sag.data.api.ChatBoardCommentUpdateRequest
import org.d32.sag.data.api.ChatBoardCreateRequest
import org.d32.sag.data.api.ChatBoardDetailResponse
import org.d32.sag.data.api.ChatBoardListResponse
import org.d32.sag.data.api.ChatBoardPostIdRequest
import org.d32.sag.data.api.ChatBoardPostResponse
import org.d32.sag.data.api.ChatBoardDeleteRequest
import org.d32.sag.data.api.ChatBoardUpdateRequest
import org.d32.sag.data.api.ConversationsResponse
import org.d32.sag.data.api.DeleteEventRequest
import org.d32.sag.data.api.DeleteMessageRequest
import org.d32.sag.data.api.EditMessageRequest
import org.d32.sag.data.api.EmoticonListResponse
import org.d32.sag.data.api.HistoryResponse
import org.d32.sag.data.api.JumpResponse
import org.d32.sag.data.api.LatestLocationResponse
import org.d32.sag.data.api.LocationRequestBody
import org.d32.sag.data.api.LogLocationRequest
import org.d32.sag.data.api.LoginRequest
import org.d32.sag.data.api.LoginResponse
import org.d32.sag.data.api.MeResponse
import org.d32.sag.data.api.MediaResponse
import org.d32.sag.data.api.MessageResponse
import org.d32.sag.data.api.ReactRequest
import org.d32.sag.data.api.ReadRequest
import org.d32.sag.data.api.RegisterRequest
import org.d32.sag.data.api.SendEmoticonRequest
import org.d32.sag.data.api.SendLocationRequest
import org.d32.sag.data.api.SendTextRequest
import org.d32.sag.data.api.SimpleResponse
import org.d32.sag.data.api.TurnCredentials
import org.d32.sag.data.api.UsersResponse
import org.d32.sag.data.ws.PushEnvelope
import org.d32.sag.domain.model.CalendarEvent
import org.d32.sag.domain.model.ChatBoardComment
import org.d32.sag.domain.model.ChatBoardPost
import org.d32.sag.domain.model.ChatPhoto
import org.d32.sag.domain.model.Conversation
import org.d32.sag.domain.model.Emoticon
import org.d32.sag.domain.model.Message
import org.d32.sag.domain.model.MessageReaction
import org.d32.sag.domain.model.MessageReplyPreview
import org.d32.sag.domain.model.User

class BackendApi internal constructor(private val backend: Backend) {

    /** The server's clock; tests may set a fixed one (e.g. to write messages on a past day). */
    @Volatile var clock: Clock = Clock.systemDefaultZone()

    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private fun now(): String = LocalDateTime.now(clock).withNano(0).format(timeFormat)

    private class Account(val user: User, val passwordHash: String)
    private class StoredFile(val name: String, val contentType: String, val bytes: ByteArray)
    private class LoggedLocation(val id: Int, val latitude: Double, val longitude: Double, val at: String)
    private class Post(
        val id: Int, val authorId: Int, val toId: Int,
        var title: String, var body: String, val createdAt: String, var updatedAt: String? = null,
        var views: Int = 0, val likes: MutableSet<Int> = mutableSetOf(), val dislikes: MutableSet<Int> = mutableSetOf(),
    )

    private val lock = Any()
    private val accounts = linkedMapOf<Int, Account>()
    private val tokens = hashMapOf<String, Int>()
    private val messages = sortedMapOf<Int, Message>()
    private val files = hashMapOf<Int, StoredFile>()
    private val locations = hashMapOf<Int, LoggedLocation>()
    private val events = linkedMapOf<Int, CalendarEvent>()
    private val posts = linkedMapOf<Int, Post>()
    private val comments = linkedMapOf<Int, ChatBoardComment>()
    private var nextUserId = 1
    private var nextMessageId = 1
    private var nextFileId = 1
    private var nextEventId = 1
    private var nextPostId = 1
    private var nextCommentId = 1
    private val random = SecureRandom()

    internal fun userIdForToken(token: String?): Int? = synchronized(lock) { token?.let { tokens[it] } }

    private fun user(id: Int): User = accounts[id]?.user ?: throw ApiFailure(404, "사용자를 찾을 수 없습니다.")

    /** Routes `NAME.php?action=…` to its action. */
    internal fun handle(script: String, call: Backend.Call): MockResponse = synchronized(lock) {
        when (script) {
            "auth.php" -> auth(call)
            "messages.php" -> messages(call)
            "emoticons.php" -> emoticons(call)
            "calendar.php" -> calendar(call)
            "chat_board.php" -> board(call)
            "turn_credentials.php" -> turnCredentials(call)
            else -> throw ApiFailure(404, "찾을 수 없는 주소입니다.")
        }
    }

    private fun unknownAction(): Nothing = throw ApiFailure(400, "알 수 없는 요청입니다.")

    private fun done(message: String) = backend.ok(SimpleResponse.serializer(), SimpleResponse(message))

    // ── auth.php ────────────────────────────────────────────────────────────

    private fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun auth(call: Backend.Call): MockResponse = when (call.action) {
        "register" -> {
            val req = call.body(RegisterRequest.serializer())
            val email = req.email.trim().lowercase()
            val name = req.name.trim()
            if (email.isEmpty() || req.password.isEmpty() || name.isEmpty()) {
                throw ApiFailure(400, "이메일, 비밀번호, 이름을 모두 입력해 주세요.")
            }
            if (accounts.values.any { it.user.email == email }) throw ApiFailure(409, "이미 가입된 이메일입니다.")
            val id = nextUserId++
            accounts[id] = Account(User(id, name, email), hash(req.password))
            done("회원가입이 완료되었습니다.")
        }
        "login" -> {
            val req = call.body(LoginRequest.serializer())
            val account = accounts.values.firstOrNull { it.user.email == req.email.trim().lowercase() }
            if (account == null || account.passwordHash != hash(req.password)) {
                throw ApiFailure(401, "이메일 또는 비밀번호가 올바르지 않습니다.")
            }
            val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            tokens[token] = account.user.id
            backend.ok(LoginResponse.serializer(), LoginResponse(token, account.user))
        }
        "logout" -> {
            call.userId
            val token = call.request.getHeader("X-Auth-Token")!!
            tokens.remove(token)
            backend.closeSockets(token)
            done("로그아웃되었습니다.")
        }
        "me" -> backend.ok(MeResponse.serializer(), MeResponse(user(call.userId)))
        else -> unknownAction()
    }

    // ── messages.php ────────────────────────────────────────────────────────

    private fun pair(a: Int, b: Int): List<Message> =
        messages.values.filter { (it.sender_id == a && it.receiver_id == b) || (it.sender_id == b && it.receiver_id == a) }

    private fun withUser(call: Backend.Call): Int {
        val with = call.queryInt("with") ?: throw ApiFailure(400, "대화 상대가 필요합니다.")
        user(with)
        return with
    }

    private fun ownMessage(call: Backend.Call, id: Int, what: String): Message {
        val m = messages[id] ?: throw ApiFailure(404, "메시지를 찾을 수 없습니다.")
        if (m.sender_id != call.userId) throw ApiFailure(403, "내 메시지만 $what 수 있습니다.")
        return m
    }

    private fun messageEnvelope(type: String, message: Message) = PushEnvelope(type, message = message)

    private fun history(list: List<Message>) = backend.ok(HistoryResponse.serializer(), HistoryResponse(list))

    private fun messages(call: Backend.Call): MockResponse {
        val me = call.userId
        return when (call.action) {
            "conversations" -> {
                val rows = messages.values
                    .filter { it.sender_id == me || it.receiver_id == me }
                    .groupBy { if (it.sender_id == me) it.receiver_id else it.sender_id }
                    .map { (peer, mine) ->
                        val last = mine.last()
                        Conversation(
                            id = peer,
                            name = user(peer).name,
                            unread_count = mine.count { it.sender_id == peer && it.read_at == null },
                            last_message_id = last.id,
                            last_message_body = last.body,
                            last_message_attachment_type = last.attachment_type,
                            last_message_attachment_name = last.attachment_name,
                            last_message_time = last.created_at,
                        )
                    }
                    .sortedByDescending { it.last_message_id }
                backend.ok(ConversationsResponse.serializer(), ConversationsResponse(rows))
            }
            "history" -> {
                val with = withUser(call)
                val limit = (call.queryInt("limit") ?: 50).coerceIn(1, 500)
                val before = call.queryInt("before_id")
                val after = call.queryInt("after_id")
                val all = pair(me, with)
                history(
                    when {
                        after != null -> all.filter { it.id > after }.take(limit)
                        before != null -> all.filter { it.id < before }.takeLast(limit)
                        else -> all.takeLast(limit)
                    },
                )
            }
            "send" -> send(call)
            "read" -> {
                val with = call.body(ReadRequest.serializer()).with
                val at = now()
                var changed = false
                pair(me, with).filter { it.sender_id == with && it.read_at == null }.forEach {
                    messages[it.id] = it.copy(read_at = at)
                    changed = true
                }
                if (changed) backend.push(listOf(with, me), PushEnvelope("read", reader_id = me))
                done("읽음 처리되었습니다.")
            }
            "leave" -> {
                val with = call.body(ReadRequest.serializer()).with
                pair(me, with).forEach { removeMessage(it) }
                backend.push(listOf(with, me), PushEnvelope("conversation_left", with = with, by = me))
                done("대화방을 나갔습니다.")
            }
            "users" -> backend.ok(
                UsersResponse.serializer(),
                UsersResponse(accounts.values.map { it.user }.filter { it.id != me }.sortedBy { it.name }),
            )
            "react" -> {
                val req = call.body(ReactRequest.serializer())
                val id = req.message_id
                val emoji = req.emoji?.takeIf { it.isNotBlank() }
                val m = messages[id] ?: throw ApiFailure(404, "메시지를 찾을 수 없습니다.")
                if (m.sender_id != me && m.receiver_id != me) throw ApiFailure(403, "이 메시지에 반응할 수 없습니다.")
                val reactions = m.reactions.filter { it.user_id != me } + listOfNotNull(emoji?.let { MessageReaction(me, it) })
                val updated = m.copy(reactions = reactions)
                messages[id] = updated
                backend.push(listOf(m.sender_id, m.receiver_id), messageEnvelope("message_updated", updated))
                backend.ok(MessageResponse.serializer(), MessageResponse(updated))
            }
            "edit" -> {
                val req = call.body(EditMessageRequest.serializer())
                val m = ownMessage(call, req.id, "수정할")
                if (req.body.isBlank()) throw ApiFailure(400, "메시지를 입력해 주세요.")
                val updated = m.copy(body = req.body, edited_at = now())
                messages[m.id] = updated
                backend.push(listOf(m.sender_id, m.receiver_id), messageEnvelope("message_updated", updated))
                backend.ok(MessageResponse.serializer(), MessageResponse(updated))
            }
            "delete" -> {
                val m = ownMessage(call, call.body(DeleteMessageRequest.serializer()).id, "삭제할")
                removeMessage(m)
                backend.push(listOf(m.sender_id, m.receiver_id), PushEnvelope("message_deleted", id = m.id))
                done("삭제되었습니다.")
            }
            "search" -> {
                val with = withUser(call)
                val q = call.query("q")?.trim().orEmpty()
                if (q.isEmpty()) throw ApiFailure(400, "검색어를 입력해 주세요.")
                history(pair(me, with).filter { it.body?.contains(q, ignoreCase = true) == true }.reversed().take(100))
            }
            "jump" -> {
                val with = withUser(call)
                val all = pair(me, with)
                val aroundId = call.queryInt("around_id")
                val date = call.query("date")
                val anchor = when {
                    aroundId != null -> all.indexOfFirst { it.id == aroundId }
                        .also { if (it < 0) throw ApiFailure(404, "메시지를 찾을 수 없습니다.") }
                    date != null -> {
                        val day = runCatching { LocalDate.parse(date.take(10)) }.getOrNull()
                            ?: throw ApiFailure(400, "날짜 형식이 올바르지 않습니다.")
                        all.indexOfFirst { it.created_at.take(10) >= day.toString() }.let { if (it < 0) all.lastIndex else it }
                    }
                    else -> throw ApiFailure(400, "날짜나 메시지가 필요합니다.")
                }
                val list = if (anchor < 0) emptyList() else all.subList((anchor - 25).coerceAtLeast(0), (anchor + 25).coerceAtMost(all.size))
                backend.ok(JumpResponse.serializer(), JumpResponse(list, all.getOrNull(anchor)?.id))
            }
            "media" -> {
                val with = withUser(call)
                val photos = pair(me, with).filter { it.attachment_type == "image" || it.attachment_type == "video" }.reversed().map {
                    ChatPhoto(it.id, it.sender_id, it.receiver_id, it.attachment_url!!, it.attachment_type!!, it.attachment_thumb_url, it.created_at)
                }
                backend.ok(MediaResponse.serializer(), MediaResponse(photos))
            }
            "log_location" -> {
                val req = call.body(LogLocationRequest.serializer())
                locations[me] = LoggedLocation(nextMessageId++, req.latitude, req.longitude, now())
                done("위치가 기록되었습니다.")
            }
            "latest_location" -> {
                val with = withUser(call)
                val logged = locations[with]?.let {
                    Message(id = it.id, sender_id = with, receiver_id = me, attachment_type = "location",
                        created_at = it.at, latitude = it.latitude, longitude = it.longitude)
                }
                val shared = pair(me, with).lastOrNull { it.sender_id == with && it.attachment_type == "location" }
                val latest = listOfNotNull(logged, shared).maxByOrNull { it.created_at + "#%010d".format(it.id) }
                backend.ok(LatestLocationResponse.serializer(), LatestLocationResponse(latest))
            }
            else -> unknownAction()
        }
    }

    private fun removeMessage(m: Message) {
        messages.remove(m.id)
        m.attachment_url?.let { url -> url.substringAfter("/files/", "").substringBefore('/').toIntOrNull()?.let(files::remove) }
    }

    /** action=send: text, emoticon, location, location request, or a multipart attachment. */
    private fun send(call: Backend.Call): MockResponse {
        val me = call.userId
        val base: Message
        if (call.isMultipart) {
            val parts = call.parts()
            val to = parts["to"]?.text()?.trim()?.toIntOrNull() ?: throw ApiFailure(400, "받는 사람이 필요합니다.")
            val file = parts["attachment"] ?: throw ApiFailure(400, "첨부 파일이 없습니다.")
            val type = (file.contentType ?: "application/octet-stream").substringBefore(';').trim().lowercase()
            val name = file.filename?.takeIf { it.isNotBlank() } ?: "file"
            val fileId = nextFileId++
            files[fileId] = StoredFile(name, type, file.bytes)
            base = draft(me, to, parts["reply_to"]?.text()?.trim()?.toIntOrNull()).copy(
                body = parts["body"]?.text()?.takeIf { it.isNotBlank() },
                attachment_url = backend.url("/files/$fileId"),
                attachment_type = when {
                    type.startsWith("image/") -> "image"
                    type.startsWith("video/") -> "video"
                    else -> "file"
                },
                attachment_name = name,
                attachment_size = file.bytes.size.toLong(),
            )
        } else {
            val body = call.bodyObject()
            val type = body["type"]?.jsonPrimitive?.contentOrNull
            base = when {
                type == "emoticon" -> call.body(SendEmoticonRequest.serializer()).let {
                    draft(me, it.to, it.reply_to).copy(attachment_url = it.attachment_url, attachment_type = "emoticon", attachment_name = it.attachment_name)
                }
                type == "location_request" -> call.body(LocationRequestBody.serializer()).let {
                    draft(me, it.to, it.reply_to).copy(attachment_type = "location_request")
                }
                body["latitude"]?.jsonPrimitive?.doubleOrNull != null -> call.body(SendLocationRequest.serializer()).let {
                    draft(me, it.to, it.reply_to).copy(attachment_type = "location", latitude = it.latitude, longitude = it.longitude)
                }
                else -> call.body(SendTextRequest.serializer()).let {
                    if (it.body.isBlank()) throw ApiFailure(400, "메시지를 입력해 주세요.")
                    draft(me, it.to, it.reply_to).copy(body = it.body)
                }
            }
        }
        val message = base.copy(id = nextMessageId++)
        messages[message.id] = message
        backend.push(listOf(message.sender_id, message.receiver_id), messageEnvelope("message", message))
        return backend.ok(MessageResponse.serializer(), MessageResponse(message))
    }

    /** A new message from [me] to [to] (id set on store), with the preview of [replyTo]. */
    private fun draft(me: Int, to: Int, replyTo: Int?): Message {
        if (to == me || to !in accounts) throw ApiFailure(404, "받는 사람을 찾을 수 없습니다.")
        val replied = replyTo?.let { id ->
            messages[id]?.takeIf { (it.sender_id == me && it.receiver_id == to) || (it.sender_id == to && it.receiver_id == me) }
                ?: throw ApiFailure(404, "답장할 메시지를 찾을 수 없습니다.")
        }
        return Message(
            id = 0, sender_id = me, receiver_id = to, created_at = now(),
            reply_to_id = replied?.id,
            reply_to = replied?.let { MessageReplyPreview(it.id, it.sender_id, it.body, it.attachment_type) },
        )
    }

    /** `/files/ID`: an uploaded attachment. */
    internal fun file(id: Int?): MockResponse {
        val f = synchronized(lock) { id?.let { files[it] } } ?: throw ApiFailure(404, "파일을 찾을 수 없습니다.")
        return backend.bytes(f.contentType, f.bytes, f.name)
    }

    // ── emoticons.php ───────────────────────────────────────────────────────

    /** emoticons.json in the data directory: {"emoticons": [{"id", "name", "group_name", "color": "#RRGGBB"}]}. */
    private val emoticonData: List<JsonObject> by lazy {
        val file = java.io.File(backend.dataDir, "emoticons.json")
        if (!file.isFile) emptyList()
        else backend.json.parseToJsonElement(file.readText()).jsonObject["emoticons"]!!.jsonArray.map { it.jsonObject }
    }

    internal fun emoticonColor(id: Int): Int? = emoticonData.firstOrNull { it["id"]?.jsonPrimitive?.intOrNull == id }
        ?.let { it["color"]?.jsonPrimitive?.contentOrNull?.removePrefix("#")?.toIntOrNull(16) ?: 0xFFC107 }

    private fun emoticons(call: Backend.Call): MockResponse {
        call.userId
        if (call.action != "list") unknownAction()
        val list = emoticonData.map {
            val id = it["id"]!!.jsonPrimitive.intOrNull!!
            Emoticon(
                id = id,
                name = it["name"]?.jsonPrimitive?.contentOrNull ?: "이모티콘 $id",
                group_name = it["group_name"]?.jsonPrimitive?.contentOrNull ?: "기본",
                image_url = backend.url("/emoticons/$id.png"),
            )
        }
        return backend.ok(EmoticonListResponse.serializer(), EmoticonListResponse(list))
    }

    // ── calendar.php ────────────────────────────────────────────────────────

    private fun monthEvents(userId: Int, month: String?): List<CalendarEvent> {
        val ym = runCatching { YearMonth.parse(month) }.getOrNull() ?: throw ApiFailure(400, "월 형식이 올바르지 않습니다.")
        return events.values.filter { it.user_id == userId && it.event_date.startsWith("$ym-") }
            .sortedWith(compareBy({ it.event_date }, { it.start_time ?: "" }, { it.id }))
    }

    private fun checkedEvent(req: CalendarEventRequest, id: Int, userId: Int): CalendarEvent {
        if (req.title.isBlank()) throw ApiFailure(400, "제목을 입력해 주세요.")
        val date = runCatching { LocalDate.parse(req.event_date) }.getOrNull() ?: throw ApiFailure(400, "날짜 형식이 올바르지 않습니다.")
        fun time(t: String?): String? = t?.trim()?.takeIf { it.isNotEmpty() }?.let {
            runCatching { LocalTime.parse(it).toString().take(5) }.getOrNull() ?: throw ApiFailure(400, "시간 형식이 올바르지 않습니다.")
        }
        return CalendarEvent(id, userId, req.title.trim(), req.description?.takeIf { it.isNotBlank() }, date.toString(), time(req.start_time), time(req.end_time))
    }

    private fun calendar(call: Backend.Call): MockResponse {
        val me = call.userId
        return when (call.action) {
            "my" -> backend.ok(CalendarEventsResponse.serializer(), CalendarEventsResponse(monthEvents(me, call.query("month"))))
            "peer" -> backend.ok(CalendarEventsResponse.serializer(), CalendarEventsResponse(monthEvents(withUser(call), call.query("month"))))
            "create" -> {
                val event = checkedEvent(call.body(CalendarEventRequest.serializer()), nextEventId, me)
                nextEventId++
                events[event.id] = event
                backend.ok(CalendarEventResponse.serializer(), CalendarEventResponse(event))
            }
            "update" -> {
                val req = call.body(CalendarEventRequest.serializer())
                val old = events[req.id ?: -1] ?: throw ApiFailure(404, "일정을 찾을 수 없습니다.")
                if (old.user_id != me) throw ApiFailure(403, "내 일정만 수정할 수 있습니다.")
                val event = checkedEvent(req, old.id, me)
                events[event.id] = event
                backend.ok(CalendarEventResponse.serializer(), CalendarEventResponse(event))
            }
            "delete" -> {
                val old = events[call.body(DeleteEventRequest.serializer()).id] ?: throw ApiFailure(404, "일정을 찾을 수 없습니다.")
                if (old.user_id != me) throw ApiFailure(403, "내 일정만 삭제할 수 있습니다.")
                events.remove(old.id)
                done("삭제되었습니다.")
            }
            else -> unknownAction()
        }
    }

    // ── chat_board.php ──────────────────────────────────────────────────────

    private fun visiblePost(id: Int?, me: Int): Post {
        val p = posts[id ?: -1] ?: throw ApiFailure(404, "게시글을 찾을 수 없습니다.")
        if (p.authorId != me && p.toId != me) throw ApiFailure(403, "이 게시글을 볼 수 없습니다.")
        return p
    }

    private fun ownPost(id: Int, me: Int, what: String): Post {
        val p = visiblePost(id, me)
        if (p.authorId != me) throw ApiFailure(403, "내 글만 $what 수 있습니다.")
        return p
    }

    /** The post as [viewer] sees it, with its view, like and dislike counts. */
    private fun postOf(p: Post, viewer: Int) = ChatBoardPost(
        id = p.id, title = p.title, body = p.body, author_id = p.authorId, author_name = accounts[p.authorId]?.user?.name,
        created_at = p.createdAt, updated_at = p.updatedAt, comment_count = comments.values.count { it.post_id == p.id },
        view_count = p.views, like_count = p.likes.size, dislike_count = p.dislikes.size,
        liked = viewer in p.likes, disliked = viewer in p.dislikes,
    )

    private fun postResponse(p: Post, me: Int) = backend.ok(ChatBoardPostResponse.serializer(), ChatBoardPostResponse(postOf(p, me)))

    private fun commentResponse(c: ChatBoardComment) = backend.ok(ChatBoardCommentResponse.serializer(), ChatBoardCommentResponse(c))

    private fun ownComment(id: Int, me: Int, what: String): ChatBoardComment {
        val c = comments[id] ?: throw ApiFailure(404, "댓글을 찾을 수 없습니다.")
        if (c.author_id != me) throw ApiFailure(403, "내 댓글만 $what 수 있습니다.")
        return c
    }

    private fun board(call: Backend.Call): MockResponse {
        val me = call.userId
        return when (call.action) {
            "list" -> {
                val with = withUser(call)
                val list = posts.values.filter { (it.authorId == me && it.toId == with) || (it.authorId == with && it.toId == me) }
                    .sortedByDescending { it.id }.map { postOf(it, me) }
                backend.ok(ChatBoardListResponse.serializer(), ChatBoardListResponse(list))
            }
            "detail" -> {
                val p = visiblePost(call.queryInt("id"), me)
                p.views++
                val list = comments.values.filter { it.post_id == p.id }
                backend.ok(ChatBoardDetailResponse.serializer(), ChatBoardDetailResponse(postOf(p, me), list))
            }
            "create" -> {
                val req = call.body(ChatBoardCreateRequest.serializer())
                if (req.title.isBlank()) throw ApiFailure(400, "제목을 입력해 주세요.")
                if (req.to == me || req.to !in accounts) throw ApiFailure(404, "대화 상대를 찾을 수 없습니다.")
                val p = Post(nextPostId++, me, req.to, req.title.trim(), req.body, now())
                posts[p.id] = p
                postResponse(p, me)
            }
            "update" -> {
                val req = call.body(ChatBoardUpdateRequest.serializer())
                val p = ownPost(req.id, me, "수정할")
                if (req.title.isBlank()) throw ApiFailure(400, "제목을 입력해 주세요.")
                p.title = req.title.trim()
                p.body = req.body
                p.updatedAt = now()
                postResponse(p, me)
            }
            "delete" -> {
                val p = ownPost(call.body(ChatBoardDeleteRequest.serializer()).id, me, "삭제할")
                posts.remove(p.id)
                comments.values.removeAll { it.post_id == p.id }
                done("삭제되었습니다.")
            }
            "like", "unlike", "dislike", "undislike" -> {
                val p = visiblePost(call.body(ChatBoardPostIdRequest.serializer()).id, me)
                when (call.action) {
                    "like" -> { p.likes += me; p.dislikes -= me }
                    "unlike" -> p.likes -= me
                    "dislike" -> { p.dislikes += me; p.likes -= me }
                    else -> p.dislikes -= me
                }
                postResponse(p, me)
            }
            "comment_create" -> {
                val req = call.body(ChatBoardCommentCreateRequest.serializer())
                val p = visiblePost(req.post_id, me)
                if (req.body.isBlank()) throw ApiFailure(400, "댓글 내용을 입력해 주세요.")
                val c = ChatBoardComment(nextCommentId++, p.id, me, user(me).name, req.body, now())
                comments[c.id] = c
                commentResponse(c)
            }
            "comment_update" -> {
                val req = call.body(ChatBoardCommentUpdateRequest.serializer())
                val c = ownComment(req.id, me, "수정할")
                if (req.body.isBlank()) throw ApiFailure(400, "댓글 내용을 입력해 주세요.")
                val updated = c.copy(body = req.body, updated_at = now())
                comments[c.id] = updated
                commentResponse(updated)
            }
            "comment_delete" -> {
                val c = ownComment(call.body(ChatBoardCommentDeleteRequest.serializer()).id, me, "삭제할")
                comments.remove(c.id)
                done("삭제되었습니다.")
            }
            else -> unknownAction()
        }
    }

    // ── turn_credentials.php ────────────────────────────────────────────────

    /**
     * TURN REST credentials: username "expiry:userId" (expiry in epoch seconds), password the
     * base64 HMAC-SHA1 of the username under [Backend.turnSecret]; valid for [ttl] seconds.
     */
    private fun turnCredentials(call: Backend.Call): MockResponse {
        val ttl = 3600
        val expiry = clock.millis() / 1000 + ttl
        val username = "$expiry:${call.userId}"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(backend.turnSecret.toByteArray(), "HmacSHA1")) }
        val password = Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray()))
        return backend.ok(TurnCredentials.serializer(), TurnCredentials(username, password, ttl, backend.turnUrls))
    }
}
