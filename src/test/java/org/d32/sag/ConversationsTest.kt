/*
 * Robolectric tests of the conversations list, starting a new chat, the chat socket's reconnects,
 * and repository errors. All tests share one lazily started Backend. Each test logs a different
 * user in through the screens, while other users send over HTTP or the backend pushes socket
 * events. Checks read the list's ConversationsViewModel, found by reflection through the
 * activity's view model stores. They poll with until, giving each state up to 20 seconds.
 */
package org.d32.sag

import android.net.ConnectivityManager
import androidx.lifecycle.ViewModelStore
import kotlinx.coroutines.runBlocking
import org.d32.sag.backend.Backend
import org.d32.sag.data.ws.PushEnvelope
import org.d32.sag.domain.model.Message
import org.d32.sag.phone.Phone
import org.d32.sag.ui.conversations.ConversationsViewModel
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** Conversations list, new chat (jobs 6, 7) and the socket's reconnect (job 20). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = Phone.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class ConversationsTest {
    companion object {
        // One backend for the class: the app reads its URLs once per process.
        val backend by lazy { Backend().start().apply { pointAppHere() } }
        /**
         * Stops the shared backend once, after the last test of the class.
         */
        @JvmStatic @AfterClass fun stop() = backend.shutdown()
    }

    /**
     * This is replaced by loginAs. Tests that log in use the phone it returns.
     */
    private var phone = Phone()

    private fun send(from: ChatUser, to: Int, text: String) = from.call("messages.php?action=send", """{"to":$to,"body":"$text"}""")

    /** Logs [name] (registered on the backend) in through the screens. */
    private fun loginAs(name: String) {
        phone = launchAndLogIn(name)
        phone.waitFor("대화가 없습니다")
    }

    /** The list screen's view model, from its back-stack entry's store. */
    private fun listVm(): ConversationsViewModel {
        // This reflection gathers every Map field of each view model in the activity's store. It
        // keeps the ViewModelStore values found in them, one store per navigation entry.
        val stores = phone.activity.viewModelStore.let { s -> s.keys().map { s[it]!! } }
            .flatMap { nav -> nav.javaClass.declaredFields.filter { it.type == Map::class.java }
                .map { f -> f.isAccessible = true; f.get(nav) as Map<*, *> } }
            .flatMap { it.values }.filterIsInstance<ViewModelStore>()
        // single throws unless exactly one ConversationsViewModel exists across those stores.
        return stores.flatMap { s -> s.keys().map { s[it] } }.filterIsInstance<ConversationsViewModel>().single()
    }

    /**
     * Name and unread count in list order, so the comparisons also check the rows' order.
     */
    private fun unread() = listVm().conversations.map { it.name to it.unread_count }

    private fun until(what: String, test: () -> Boolean) {
        // 200 checks with 100 ms idles between them come to the 20 seconds named in the failure
        // message.
        repeat(200) { if (test()) return; phone.idle(100) }
        throw AssertionError("20초 안에 되지 않음: $what — ${unread()}")
    }

    @Test
    fun newChatLiveUnreadOpenAndLeave() {
        val bob = ChatUser(backend, "bob")
        ChatUser(backend, "alice")
        loginAs("alice")
        phone.tap("+")
        phone.waitFor("bob@x.kr")
        phone.tap("bob")
        phone.waitFor("음성 통화")
        phone.back()
        phone.waitFor("대화가 없습니다")

        val aliceId = sagApp.container.tokenStore.userId
        send(bob, aliceId, "안녕")
        // Bob's first message makes his row appear on the list.
        phone.waitFor("bob")
        send(bob, aliceId, "뭐해")
        until("안 읽음 2") { unread() == listOf("bob" to 2) }
        phone.tap("bob")
        phone.waitFor("뭐해")
        phone.back()
        // Opening the chat and coming back must bring the unread count to 0.
        until("안 읽음 0") { unread() == listOf("bob" to 0) }

        phone.longPress("bob")
        phone.tap("대화 나가기")
        phone.tap("나가기")
        phone.waitFor("대화가 없습니다")
        // After Alice leaves, Bob's own conversation list is expected to be empty as well.
        assertEquals("""{"conversations":[]}""", bob.call("messages.php?action=conversations").toString())
    }

    @Test
    fun socketReconnectsAfterServerCloseAndListReloads() {
        val carol = ChatUser(backend, "carol")
        ChatUser(backend, "dave")
        loginAs("dave")
        val daveId = sagApp.container.tokenStore.userId
        // The server drops Dave's sockets, so the app has to reconnect by itself.
        backend.closeSockets(sagApp.container.tokenStore.token!!)
        send(carol, daveId, "놓친 말") // pushed to no socket: only the reload on Connected shows it
        phone.waitFor("carol", 20.0)
        send(carol, daveId, "다시")
        // Both messages count: the missed one through the reload, and the second through the
        // reconnected socket.
        until("다시 연결된 소켓으로 온 메시지") { unread() == listOf("carol" to 2) }
        // Stopped sockets come back on a new network and on resume.
        val cm = sagApp.getSystemService(ConnectivityManager::class.java)
        // These are two ways to bring a stopped socket back: a network becoming available, and the
        // activity pausing and resuming. Unit gives both lambdas the same type.
        val revivals = listOf({ shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) } },
            { phone.controller.pause().resume(); Unit })
        revivals.forEachIndexed { i, revive ->
            sagApp.container.chatSocket.disconnect()
            revive()
            send(carol, daveId, "또 $i")
            // One more unread message each round: 3 after the first revival, 4 after the second.
            until("되살린 소켓 $i") { unread() == listOf("carol" to 3 + i) }
        }
    }

    @Test
    fun socketEventsUpdateRowsAndKeepNewerLocalCopy() {
        val erin = ChatUser(backend, "erin")
        val gus = ChatUser(backend, "gus")
        val hal = ChatUser(backend, "hal")
        ChatUser(backend, "frank")
        loginAs("frank")
        val me = sagApp.container.tokenStore.userId
        send(erin, me, "a")
        send(gus, me, "b")
        // The newest message comes first, so gus is ahead of erin.
        until("gus 먼저") { unread() == listOf("gus" to 1, "erin" to 1) }
        // My own message: no unread; the row moves to the front. id 999 is newer than the server's.
        val mine = Message(id = 999, sender_id = me, receiver_id = erin.id, body = "내 것", created_at = "2025-01-01 00:00:00")
        // Pushed only to Frank's socket, and never stored on the server.
        backend.push(listOf(me), PushEnvelope("message", message = mine))
        until("erin 먼저, 안 읽음 그대로") { unread() == listOf("erin" to 1, "gus" to 1) }
        // A message from an unknown peer reloads; erin's newer local copy stays.
        send(hal, me, "c")
        until("hal 불러옴") { unread() == listOf("hal" to 1, "gus" to 1, "erin" to 1) }
        // Erin's row is last, and after the reload it still shows the pushed local message.
        assertEquals("내 것", listVm().conversations.last().last_message_body)
        // gus deletes his newest message: the reload shows the one before it again.
        send(gus, me, "지울 말")
        until("gus 지울 말") { listVm().conversations.first().last_message_body == "지울 말" }
        // Deletes the message the first row reports as gus's newest.
        gus.call("messages.php?action=delete", """{"id":${listVm().conversations.first().last_message_id}}""")
        until("지운 말 대신 b") { listVm().conversations.first { it.name == "gus" }.last_message_body == "b" }
    }

    @Test
    fun repositoryErrorsCarryTheServersMessage() = runBlocking {
        // Reading backend forces the lazy start, so the app is pointed at it even when this test
        // runs first.
        backend
        Phone.prepareDevice()
        // With no session saved, both calls fail with the server's login-required message.
        assertEquals("로그인이 필요합니다.", sagApp.container.messageRepository.users().exceptionOrNull()?.message)
        assertEquals("로그인이 필요합니다.", sagApp.container.messageRepository.leaveConversation(1).exceptionOrNull()?.message)
    }
}
