package org.d32.sag

import android.os.Looper
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.d32.sag.backend.Backend
import org.d32.sag.phone.Phone
import org.d32.sag.ui.board.ChatBoardDetailViewModel
import org.d32.sag.ui.board.ChatBoardWriteViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * A backend replacement on the port the app already points at: ApiClient reads its URL once per
 * Robolectric sandbox, which later tests share. A port given to start() is bound with address
 * reuse, so the first one is given too (connections left open then don't block the next bind).
 */
internal fun startSharedPortBackend(): Backend = Backend().apply {
    start(System.getProperty("sag.api.url")?.let { java.net.URI(it).port } ?: java.net.ServerSocket(0).use { it.localPort })
    pointAppHere()
}

/** The app's container as the running process holds it. */
internal val runningContainer get() = (RuntimeEnvironment.getApplication() as SagApp).container

/** A user registered and logged in over the backend's HTTP API: the other user of a job plays through it. */
internal class OtherUser(private val backend: Backend, val name: String) {
    private val http = OkHttpClient()
    var token = ""
        private set
    val id: Int

    init {
        call("auth.php?action=register", """{"email":"$name@x.kr","password":"password1","name":"$name"}""")
        val login = call("auth.php?action=login", """{"email":"$name@x.kr","password":"password1"}""")
        token = login["token"]!!.jsonPrimitive.content
        id = login["user"]!!.jsonObject["id"]!!.jsonPrimitive.int
    }

    /** POSTs [json] (GET without it) to the api path; the reply's JSON object. */
    fun call(path: String, json: String? = null): JsonObject {
        val request = Request.Builder().url(backend.apiUrl + path).header("X-Auth-Token", token)
        if (json != null) request.post(json.toRequestBody("application/json".toMediaType()))
        return http.newCall(request.build()).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }
}

/** Launches the app and logs in as [name] (password1), past the startup screen shown once per process. */
internal fun launchAndLogIn(name: String): Phone = Phone().launch().apply {
    val deadline = System.nanoTime() + 30_000_000_000
    while (!shows("계속하기") && !shows("로그인 유지") && System.nanoTime() < deadline) idle(100)
    if (shows("계속하기")) tap("계속하기")
    waitFor("로그인 유지")
    type("이메일", "$name@x.kr")
    type("비밀번호", "password1")
    tap("로그인")
}

/** The text that follows the node described as [label] on screen (e.g. a count beside its icon). */
internal fun Phone.textAfter(label: String): String = screenText().let { it[it.indexOf("[$label]") + 1] }

/** Lets the main looper run (view model coroutines) until [done] holds, at most 15 s. */
internal fun idleMainUntil(done: () -> Boolean) {
    val deadline = System.nanoTime() + 15_000_000_000
    while (!done()) {
        check(System.nanoTime() < deadline) { "15초 안에 되지 않음" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = Phone.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class BoardTest {
    private val backend = startSharedPortBackend()

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun writeReadLikeCommentEditDelete() {
        val alice = OtherUser(backend, "Alice")
        val bob = OtherUser(backend, "Bob")
        bob.call("messages.php?action=send", """{"to":${alice.id},"body":"안녕"}""")
        bob.call("chat_board.php?action=create", """{"to":${alice.id},"title":"Bob의 글","body":"밥 본문"}""")
        val phone = launchAndLogIn("Alice")
        phone.waitFor("Bob")
        phone.tap("Bob")
        phone.waitFor("게시판")
        phone.tap("게시판")
        phone.waitFor("Bob의 글")

        // Without a title the post can't be sent: 등록 stays disabled and the screen stays.
        phone.tap("새 글 쓰기")
        phone.waitFor("Bob 채팅방")
        phone.type("글을 작성해보세요", "첫 본문")
        phone.tap("등록")
        assertTrue(phone.shows("Bob 채팅방"))
        phone.type("제목", "첫 글")
        phone.tap("등록")
        phone.waitFor("첫 글")
        phone.tap("새 글 쓰기")
        phone.type("제목", "둘째 글")
        phone.type("글을 작성해보세요", "둘째 본문")
        phone.tap("등록")
        phone.waitFor("둘째 글")

        // Bob's post: no edit or delete for Alice; each opening counts views; like; two comments, one deleted.
        phone.tap("Bob의 글")
        phone.waitFor("밥 본문")
        assertFalse(phone.shows("수정") || phone.screenText().contains("[삭제]"))
        val views = phone.textAfter("조회수").toInt()
        phone.tap("좋아요")
        assertEquals("1", phone.textAfter("좋아요"))
        for (c in listOf("댓글 하나", "댓글 둘")) {
            phone.type("댓글을 입력하세요", c)
            phone.tap("전송")
            phone.waitFor(c)
        }
        phone.tap("댓글 삭제")
        phone.tap("삭제")
        assertFalse(phone.shows("댓글 하나"))
        assertTrue(phone.shows("댓글 둘"))
        phone.back()
        phone.tap("Bob의 글")
        phone.waitFor("댓글 둘")
        assertTrue(phone.textAfter("조회수").toInt() > views)
        phone.back()

        // Bob reads, likes and comments on Alice's first post; Alice sees it, edits it, deletes the other.
        val first = alice.call("chat_board.php?action=list&with=${bob.id}")["posts"]!!.jsonArray
            .map { it.jsonObject }.first { it["title"]!!.jsonPrimitive.content == "첫 글" }["id"]
        bob.call("chat_board.php?action=detail&id=$first")
        bob.call("chat_board.php?action=like", """{"id":$first}""")
        bob.call("chat_board.php?action=comment_create", """{"post_id":$first,"body":"Bob 댓글"}""")
        phone.tap("첫 글")
        phone.waitFor("Bob 댓글")
        assertEquals("1", phone.textAfter("좋아요"))
        phone.tap("수정")
        phone.waitFor("글 편집")
        phone.screen().first { it.kind == Phone.Kind.EDITABLE && it.text == "첫 글" }.node
            .config[androidx.compose.ui.semantics.SemanticsActions.SetText].action!!(androidx.compose.ui.text.AnnotatedString("고친 글"))
        phone.tap("저장")
        phone.waitFor("좋아요")
        assertTrue(phone.shows("고친 글"))
        phone.back()
        phone.waitFor("고친 글")
        phone.tap("글 메뉴") // the newest post's menu: 둘째 글
        phone.tap("삭제")
        assertFalse(phone.shows("둘째 글"))
        assertTrue(phone.shows("고친 글") && phone.shows("Bob의 글"))
    }

    /**
     * The write screen keeps 등록 disabled until title and body are filled, so its view model's
     * refusal message is met here: a blank title never reaches the server. A saved post is trimmed,
     * and the edit form opens with it.
     */
    @Test
    fun writeRefusesABlankTitleAndEditLoadsThePost() {
        val alice = OtherUser(backend, "Alice")
        val bob = OtherUser(backend, "Bob")
        runningContainer.tokenStore.saveSession(alice.token, alice.id, remember = false)
        val repo = runningContainer.chatBoardRepository
        val write = ChatBoardWriteViewModel(repo, bob.id, null)
        var posted = false
        write.title = "  "
        write.body = "본문"
        write.submit { posted = true }
        assertEquals("제목과 내용을 입력해주세요.", write.errorMessage)
        write.title = " 제목 "
        write.submit { posted = true }
        idleMainUntil { posted }
        val posts = runBlocking { repo.list(bob.id) }.getOrThrow()
        assertEquals(listOf("제목"), posts.map { it.title })
        val edit = ChatBoardWriteViewModel(repo, null, posts[0].id)
        idleMainUntil { !edit.isLoading }
        assertTrue(edit.isEditMode && edit.title == "제목" && edit.body == "본문")
    }

    /** Bob's post and comment as Alice sees them: editing or deleting them fails with the server's message. */
    @Test
    fun aNonAuthorCannotEditOrDelete() {
        val alice = OtherUser(backend, "Alice")
        val bob = OtherUser(backend, "Bob")
        val id = bob.call("chat_board.php?action=create", """{"to":${alice.id},"title":"Bob의 글","body":"밥"}""")["post"]!!
            .jsonObject["id"]!!.jsonPrimitive.int
        bob.call("chat_board.php?action=comment_create", """{"post_id":$id,"body":"Bob 댓글"}""")
        runningContainer.tokenStore.saveSession(alice.token, alice.id, remember = false)
        val repo = runningContainer.chatBoardRepository
        assertEquals("내 글만 수정할 수 있습니다.", runBlocking { repo.update(id, "새 제목", "새 본문") }.exceptionOrNull()?.message)
        val detail = ChatBoardDetailViewModel(repo, id)
        detail.load()
        idleMainUntil { detail.comments.isNotEmpty() }
        var left = false
        detail.delete { left = true }
        idleMainUntil { detail.errorMessage != null }
        assertEquals("내 글만 삭제할 수 있습니다.", detail.errorMessage)
        detail.deleteComment(detail.comments[0].id)
        idleMainUntil { detail.errorMessage == "내 댓글만 삭제할 수 있습니다." }
        assertTrue(!left && detail.comments.size == 1 && detail.post?.title == "Bob의 글")
    }
}
