package org.d32.sag

import android.os.Looper
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** Starts the app as a new process and logs in as [name] (name@x.kr, password1). */
internal fun launchAndLogIn(name: String): Phone = launchFresh().apply { logInAs("$name@x.kr") }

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
    private val backend = Backend().start().apply { pointAppHere() }

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun writeReadLikeCommentEditDelete() {
        val alice = ChatUser(backend, "Alice")
        val bob = ChatUser(backend, "Bob")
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
        phone.type("첫 글", "고친 글")
        phone.type("첫 본문", "고친 본문")
        phone.tap("저장")
        phone.waitFor("좋아요")
        assertTrue(phone.shows("고친 글") && phone.shows("고친 본문"))
        phone.back()
        phone.waitFor("고친 글")
        phone.tap("글 메뉴") // the newest post's menu: 둘째 글
        phone.tap("삭제")
        assertFalse(phone.shows("둘째 글"))
        assertTrue(phone.shows("고친 글") && phone.shows("Bob의 글"))
    }

    /** A post deleted elsewhere, then a session ended on the server: the list says so, not that it is empty. */
    @Test
    fun theListShowsFailedDeletesAndLoads() {
        val alice = ChatUser(backend, "Alice")
        val bob = ChatUser(backend, "Bob")
        bob.call("messages.php?action=send", """{"to":${alice.id},"body":"안녕"}""")
        val id = alice.call("chat_board.php?action=create", """{"to":${bob.id},"title":"내 글","body":"본문"}""")["post"]!!
            .jsonObject["id"]!!.jsonPrimitive.int
        val phone = launchAndLogIn("Alice")
        phone.waitFor("Bob")
        phone.tap("Bob")
        phone.waitFor("게시판")
        phone.tap("게시판")
        phone.waitFor("내 글")
        alice.call("chat_board.php?action=delete", """{"id":$id}""")
        phone.tap("글 메뉴")
        phone.tap("삭제")
        phone.waitFor("게시글을 찾을 수 없습니다.")
        phone.back()
        phone.waitFor("게시판")
        alice.token = sagApp.container.tokenStore.token!!
        alice.call("auth.php?action=logout", "{}")
        phone.tap("게시판")
        phone.waitFor("로그인이 필요합니다.")
        assertFalse(phone.shows("아직 글이 없습니다. + 버튼으로 글을 남겨보세요."))
    }

    /**
     * The write screen keeps 등록 disabled until title and body are filled, so its view model's
     * refusal message is met here: a blank title never reaches the server. A saved post is trimmed,
     * and the edit form opens with it.
     */
    @Test
    fun writeRefusesABlankTitleAndEditLoadsThePost() {
        val alice = ChatUser(backend, "Alice")
        val bob = ChatUser(backend, "Bob")
        sagApp.container.tokenStore.saveSession(alice.token, alice.id, remember = false)
        val repo = sagApp.container.chatBoardRepository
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
        val alice = ChatUser(backend, "Alice")
        val bob = ChatUser(backend, "Bob")
        val id = bob.call("chat_board.php?action=create", """{"to":${alice.id},"title":"Bob의 글","body":"밥"}""")["post"]!!
            .jsonObject["id"]!!.jsonPrimitive.int
        bob.call("chat_board.php?action=comment_create", """{"post_id":$id,"body":"Bob 댓글"}""")
        sagApp.container.tokenStore.saveSession(alice.token, alice.id, remember = false)
        val repo = sagApp.container.chatBoardRepository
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
