/*
 * Robolectric tests of chatting between Alice, who is logged into the app, and Bob, who acts
 * through the backend's HTTP API. The helpers send and history always talk to Alice. UI tests find
 * controls by their visible labels and wait for text to appear. Two tests build the ChatViewModel
 * or the message repository directly, after installing AndroidKeyStoreStandIn and saving Alice's
 * session by hand.
 */
package org.d32.sag

import android.content.ClipboardManager
import android.os.SystemClock
import android.view.MotionEvent
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.d32.sag.backend.Backend
import org.d32.sag.keystore.AndroidKeyStoreStandIn
import org.d32.sag.phone.Phone
import org.d32.sag.ui.chat.ChatViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** Chat (jobs 8–10): the app is Alice; Bob is played through the backend's HTTP API. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = Phone.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class ChatTest {
    /**
     * A new instance per test means a new backend per test, shut down in tearDown.
     */
    private val backend = Backend().start().apply { pointAppHere() }
    private val a = ChatUser(backend, "Alice")
    private val b = ChatUser(backend, "Bob")

    /**
     * The message always goes to Alice, whichever user calls it. A null replyTo is written as JSON
     * null. The new message's id is returned, and the call throws if the reply has no message
     * object.
     */
    private fun ChatUser.send(text: String, replyTo: Int? = null) =
        call("messages.php?action=send", """{"to":${a.id},"body":"$text","reply_to":$replyTo}""")["message"]!!.jsonObject["id"]!!.jsonPrimitive.int
    /**
     * This is the caller's history with Alice, in the order the server returns it.
     */
    private fun ChatUser.history() = call("messages.php?action=history&with=${a.id}")["messages"]!!.jsonArray.map { it.jsonObject }

    @After
    fun tearDown() = backend.shutdown()

    /** Starts the app, logs in as Alice and opens the chat with Bob. */
    private fun openChat(): Phone = launchAndLogIn("Alice").apply {
        waitFor("Bob", 30.0)
        tap("Bob")
    }

    /** Drags a finger over the message list until [text] shows: up = towards newer messages. */
    private fun Phone.swipeUntil(text: String, up: Boolean) {
        // At most 15 swipes, checking before each one. The final waitFor still applies its own
        // wait if the text has not shown yet.
        repeat(15) {
            if (shows(text)) return
            val view = activity.window.decorView
            val t = SystemClock.uptimeMillis()
            // up moves the finger from y 1300 to 400, which drags the list towards newer messages.
            // Down drags the other way, towards older ones.
            val (from, to) = if (up) 1300f to 400f else 400f to 1300f
            // All events share the down time t and carry their own event time t + dt, so the 10
            // moves read as one 330 ms drag.
            fun touch(action: Int, y: Float, dt: Long) = view.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, 400f, y, 0))
            touch(MotionEvent.ACTION_DOWN, from, 0)
            // Each of the 10 steps moves 90 px. Going up gives y 1210, 1120 … 400, 30 ms apart.
            for (i in 1..10) touch(MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, i * 30L)
            touch(MotionEvent.ACTION_UP, to, 330)
            settle()
        }
        waitFor(text)
    }

    @Test
    fun sendReceiveReplyEditDeleteReactCopy() {
        // Bob writes before the app opens, so this message must come from the loaded history.
        b.send("안녕 앨리스")
        val phone = openChat()
        phone.waitFor("안녕 앨리스", 30.0)
        phone.type("메시지 입력", "반가워 밥")
        phone.tap("▶")
        phone.waitFor("반가워 밥")
        // Alice's own message id is read from Bob's side, where it is the newest in the history.
        val mine = b.history().last()["id"]!!.jsonPrimitive.int
        b.send("나도 반가워", replyTo = mine)
        phone.waitFor("나도 반가워")
        b.call("messages.php?action=react", """{"message_id":$mine,"emoji":"👍"}""")
        // Bob marks the chat read, which should bring up the 읽음 mark on Alice's messages.
        b.call("messages.php?action=read", """{"with":${a.id}}""")
        phone.waitFor("읽음")
        phone.waitFor("👍")
        phone.longPress("반가워 밥")
        phone.tap("수정")
        phone.type("수정할 내용", "반가워요")
        phone.tap("저장")
        phone.waitFor("(수정됨)")
        phone.longPress("반가워요")
        phone.tap("복사")
        phone.waitFor("복사했습니다")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals("반가워요", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        phone.longPress("안녕 앨리스")
        phone.tap("반응")
        phone.tap("이모지")
        phone.tap("😀")
        phone.waitFor("😀")
        phone.longPress("안녕 앨리스")
        phone.tap("답장")
        phone.waitFor("Bob에게 답장")
        phone.type("메시지 입력", "답장이야")
        phone.tap("▶")
        phone.waitFor("답장이야")
        // The reply sent from the app must point at the oldest message, 안녕 앨리스.
        assertEquals(b.history().first()["id"], b.history().last()["reply_to_id"])
        phone.longPress("답장이야")
        phone.tap("삭제")
        // The second tap confirms the deletion.
        phone.tap("삭제")
        phone.idle(1000)
        assertFalse(phone.shows("답장이야"))
        // An empty draft sends nothing.
        val count = b.history().size
        phone.tap("▶")
        phone.idle(1000)
        assertEquals(count, b.history().size)
    }

    @Test
    fun searchJumpToMessageAndDatePagesAndReturn() {
        val seoul = ZoneId.of("Asia/Seoul")
        // The fixed clock puts 01:00Z at 10:00 on 15 January 2024 in Seoul, so these 30 messages
        // are stamped with that date.
        backend.api.clock = Clock.fixed(Instant.parse("2024-01-15T01:00:00Z"), seoul)
        b.send("지난날 소식")
        for (i in 1..29) b.send("옛 $i")
        // Five days later in Seoul time, one message for the date-picker jump.
        backend.api.clock = Clock.fixed(Instant.parse("2024-01-20T01:00:00Z"), seoul)
        b.send("스무날 소식")
        // The real clock again, for 30 current messages that fill the chat when it opens.
        backend.api.clock = Clock.systemDefaultZone()
        for (i in 0..29) b.send("메시지 $i")
        val phone = openChat()
        phone.waitFor("메시지 29", 30.0)
        phone.tap("검색")
        phone.type("대화 검색", "지난날")
        // A search hit shows the sender and the message's date.
        phone.waitFor("Bob · 2024-01-15")
        phone.tap("지난날 소식")
        // Jumping to an old message offers a way back to the newest one.
        phone.waitFor("마지막 대화로 복귀")
        assertTrue(phone.shows("지난날 소식"))
        // The date line opens the picker; another day of that month jumps there.
        phone.tap("2024년 1월 15일")
        phone.tap("January 20, 2024")
        phone.tap("이동")
        phone.waitFor("스무날 소식")
        // Jumping by date replaces the loaded page, so the 15 January message is no longer on
        // screen.
        assertFalse(phone.shows("지난날 소식"))
        // Swiping down loads the older page. Swiping up then has to page forward to the newest
        // message again.
        phone.swipeUntil("지난날 소식", up = false)
        phone.swipeUntil("메시지 29", up = true)
        phone.tap("마지막 대화로 복귀")
        phone.waitFor("메시지 29")
        // The return button disappears once the newest messages are showing.
        assertFalse(phone.shows("마지막 대화로 복귀"))
    }

    @Test
    fun pickAndSendEmoticonInsertEmoji() {
        b.send("안녕")
        val phone = openChat()
        phone.waitFor("안녕", 30.0)
        phone.tap("🙂")
        phone.tap("하루")
        // After switching to 하루, the 하트 item is no longer shown.
        assertFalse(phone.shows("하트"))
        phone.tap("잘자")
        phone.waitFor("잘자")
        // toString of a JSON string element keeps the quotes, hence the quoted expected value.
        assertEquals("\"emoticon\"", b.history().last()["attachment_type"].toString())
        phone.type("메시지 입력", "좋아")
        phone.tap("🙂")
        phone.tap("이모지")
        phone.tap("😀")
        // An emoji picked while drafting is appended to the draft and is not sent on its own.
        phone.waitFor("좋아😀")
        phone.tap("▶")
        phone.idle(1000)
        assertEquals("좋아😀", b.history().last()["body"]!!.jsonPrimitive.content)
    }

    /** An older page that failed, then a later one that loads: the page error is gone. */
    @Test
    fun aLoadedOlderPageClearsThePageError() {
        AndroidKeyStoreStandIn.install()
        b.send("안녕")
        val tokens = sagApp.container.tokenStore
        // Saving the session directly lets the repository make authorised calls without the login
        // screens.
        tokens.saveSession(a.token, a.id, remember = false)
        val vm = ChatViewModel(sagApp.container.messageRepository, b.id)
        vm.loadHistory()
        idleMainUntil { vm.messages.isNotEmpty() }
        // The view model now uses the token "ended". The test expects the next older-page request
        // to fail and set hasPageLoadError.
        tokens.saveSession("ended", a.id, remember = false)
        vm.loadOlder()
        idleMainUntil { vm.hasPageLoadError }
        tokens.saveSession(a.token, a.id, remember = false)
        vm.loadOlder()
        // It waits for loading to end rather than for the flag, because the flag is expected to
        // stay false.
        idleMainUntil { !vm.isLoadingOlder }
        assertFalse(vm.hasPageLoadError)
    }

    @Test
    fun repositoryPassesServerErrorsAndClearsReaction() {
        AndroidKeyStoreStandIn.install()
        val container = sagApp.container
        container.tokenStore.saveSession(a.token, a.id, remember = false)
        val repo = container.messageRepository
        val theirs = b.send("안녕")
        runBlocking {
            // Failed calls return a failed Result whose exception message is the server's own
            // text. Alice may not edit or delete Bob's message.
            assertEquals("내 메시지만 수정할 수 있습니다.", repo.editMessage(theirs, "x").exceptionOrNull()?.message)
            assertEquals("내 메시지만 삭제할 수 있습니다.", repo.deleteMessage(theirs).exceptionOrNull()?.message)
            // React returns the updated message. A null emoji clears Alice's reaction, leaving the
            // reactions empty.
            assertEquals("👍", repo.react(theirs, "👍").getOrThrow().reactions.single().emoji)
            assertTrue(repo.react(theirs, null).getOrThrow().reactions.isEmpty())
            assertEquals("메시지를 찾을 수 없습니다.", repo.jumpToMessage(b.id, 999).exceptionOrNull()?.message)
        }
    }
}
