/*
 * Tests voice calls with the app as one side, while the test plays the peer by hand over its own
 * WebSocket to the backend. User registers and logs in over HTTP. Its socket feeds an inbox that
 * receive drains, skipping signals of other types, and signal sends invite, accept, offer, answer,
 * reject, cancel and end messages with a callId. The phone field is set by openChatWith, and open,
 * close and receive all idle the phone, so openChatWith must run before any of them. Two tests
 * build their own CallManager with gated or failing APIs to check the state after setup steps that
 * finish late or fail.
 */
package org.d32.sag

import android.media.AudioManager
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.d32.sag.backend.Backend
import org.d32.sag.call.CallManager
import org.d32.sag.call.CallState
import org.d32.sag.data.api.ApiClient
import org.d32.sag.data.api.CallApi
import org.d32.sag.data.api.MessagesApi
import org.d32.sag.data.api.UsersResponse
import org.d32.sag.data.repo.MessageRepository
import org.d32.sag.phone.Phone
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import retrofit2.Response

/** Voice calls (job 19): the app is one side, the peer is played through the backend's socket. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = Phone.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class CallTest {
    companion object {
        // One backend for the class: the app reads its URLs once per process.
        val backend by lazy { Backend().start().apply { pointAppHere() } }
        /**
         * Shuts down the shared backend once, after every test of the class.
         */
        @JvmStatic @AfterClass fun stop() = backend.shutdown()
    }

    private val http = OkHttpClient()
    /**
     * Set by openChatWith; User's waiting loops run the app through it.
     */
    private lateinit var phone: Phone

    /** A user registered and logged in on the backend; [open] gives them their own socket. */
    private inner class User(val email: String, name: String) {
        /**
         * Empty while registering, so that first request goes out with a blank token header.
         */
        var token = ""
        val id: Int
        /**
         * A blocking queue, because onMessage runs on OkHttp's socket thread while receive polls
         * it from the test thread.
         */
        private val inbox = LinkedBlockingQueue<JsonObject>()
        private var socket: WebSocket? = null

        init {
            post("auth.php?action=register", """{"email":"$email","password":"password1","name":"$name"}""")
            val login = post("auth.php?action=login", """{"email":"$email","password":"password1"}""")
            token = login["token"]!!.jsonPrimitive.content
            id = login["user"]!!.jsonObject["id"]!!.jsonPrimitive.int
        }

        /**
         * Sends JSON with the user's token and reads the reply as a JSON object; a non-object
         * reply throws.
         */
        fun post(path: String, body: String): JsonObject = http.newCall(
            Request.Builder().url(backend.apiUrl + path).header("X-Auth-Token", token)
                .post(body.toRequestBody("application/json".toMediaType())).build()
        ).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }

        fun open() {
            // Connects with the token in the query string; each incoming text frame is parsed and
            // queued.
            socket = http.newWebSocket(Request.Builder().url("${backend.wsUrl}?token=$token").build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    inbox += Json.parseToJsonElement(text).jsonObject
                }
            })
            // Waits until the backend counts this user online, so later signals and the app's
            // calls find them.
            while (!backend.isOnline(id)) phone.idle(50)
        }

        fun close() {
            // Code 1000 is a normal close. The loop then waits until the backend drops the user,
            // so the app's next call sees them offline.
            socket?.close(1000, null)
            while (backend.isOnline(id)) phone.idle(50)
        }

        fun signal(type: String, to: User, callId: String, sdp: String? = null) {
            socket!!.send(buildJsonObject {
                put("type", type); put("to", to.id); put("callId", callId)
                if (sdp != null) put("sdp", sdp)
            }.toString())
        }

        /** The next signal of [type] that reached this user's socket (others are skipped), the app running meanwhile. */
        fun receive(type: String): JsonObject {
            val deadline = System.nanoTime() + 20_000_000_000L
            while (System.nanoTime() < deadline) {
                // poll doesn't block. A signal of another type is discarded and the loop goes on
                // at once; only an empty queue lets the app idle for 100 ms.
                inbox.poll()?.let { if (it["type"]!!.jsonPrimitive.content == type) return it } ?: phone.idle(100)
            }
            throw AssertionError("$email: $type 이(가) 오지 않음")
        }
    }

    /** Lets the app run until [text] is no longer on screen. */
    private fun gone(text: String) {
        // Up to 150 rounds of 100 ms, about 15 s of app time, for the text to go.
        repeat(150) { if (phone.shows(text)) phone.idle(100) else return }
        throw AssertionError("사라지지 않음: $text")
    }

    /**
     * A minimal audio SDP. Replacing "actpass" with "active" turns it into the answer the peer
     * sends.
     */
    private val offerSdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=setup:actpass\r\n"

    @Before
    fun setUp() {
        // Runs before each test so the app's server addresses point at the shared backend again.
        backend.pointAppHere()
    }

    /** The app logged in as a new user, with [peer]'s chat open (the peer wrote first). */
    private fun openChatWith(peer: User): User {
        val me = User("me${peer.id}@t.kr", "Me")
        // The peer writes first so the chat appears in the app's list under the peer's name.
        peer.post("messages.php?action=send", """{"to":${me.id},"body":"안녕"}""")
        phone = launchFresh().apply { logInAs(me.email) }
        // Each test passes the email's local part as the name, so that is the label to wait for
        // and tap.
        phone.waitFor(peer.email.substringBefore('@'), 30.0)
        phone.tap(peer.email.substringBefore('@'))
        phone.waitFor("음성 통화", 30.0)
        return me
    }

    @Test
    fun callThePeerFromTheChat() {
        val bob = User("bob@t.kr", "bob")
        val me = openChatWith(bob)
        bob.open()

        phone.tap("음성 통화")
        phone.waitFor("전화 거는 중...")
        // The reject must carry the callId from the app's invite.
        bob.signal("call-reject", me, bob.receive("call-invite")["callId"]!!.jsonPrimitive.content)
        phone.waitFor("상대방이 거절했습니다")

        phone.tap("음성 통화")
        bob.receive("call-invite")
        phone.tap("취소")
        // Cancelling sends call-cancel to the peer and clears the calling screen.
        bob.receive("call-cancel")
        gone("전화 거는 중...")

        phone.tap("음성 통화")
        val callId = bob.receive("call-invite")["callId"]!!.jsonPrimitive.content
        bob.signal("call-accept", me, callId)
        // After the accept the app sends an offer, which the peer answers with the same SDP set to
        // "active".
        assertTrue(bob.receive("call-offer")["sdp"]!!.jsonPrimitive.content.startsWith("v=0"))
        bob.signal("call-answer", me, callId, offerSdp.replace("actpass", "active"))
        phone.waitFor("00:0")
        // Seeing "00:0" and then "00:02" shows the call timer is running.
        phone.waitFor("00:02")
        phone.tap("음소거")
        phone.tap("스피커")
        phone.waitFor("음소거됨")
        phone.waitFor("🔊")
        assertTrue(sagApp.container.callManager.isMuted && sagApp.container.callManager.isSpeakerOn)
        bob.signal("call-end", me, callId)
        gone("음소거됨")
        assertEquals(CallState.Idle, sagApp.container.callManager.state)

        bob.close()
        phone.tap("음성 통화")
        // With the peer's socket closed, a new call fails at once with the offline message.
        phone.waitFor("상대방이 오프라인입니다")
    }

    @Test
    fun answerACallThePeerStarts() {
        val ann = User("ann@t.kr", "ann")
        val me = openChatWith(ann)
        ann.open()

        // Here the peer picks the callIds, and each of c1 to c3 starts a separate incoming call.
        ann.signal("call-invite", me, "c1")
        phone.waitFor("전화가 왔습니다")
        phone.tap("거절")
        ann.receive("call-reject")

        ann.signal("call-invite", me, "c2")
        phone.waitFor("전화가 왔습니다")
        ann.signal("call-cancel", me, "c2")
        phone.waitFor("상대방이 통화를 취소했습니다")

        ann.signal("call-invite", me, "c3")
        phone.waitFor("전화가 왔습니다")
        phone.tap("수락")
        ann.receive("call-accept")
        ann.signal("call-offer", me, "c3", offerSdp)
        // The app's answer takes the "active" role in response to the peer's "actpass" offer.
        assertTrue(ann.receive("call-answer")["sdp"]!!.jsonPrimitive.content.contains("a=setup:active"))
        phone.waitFor("00:0")
        // A second invite while in a call is turned down by itself.
        ann.signal("call-invite", me, "c4")
        // The automatic reject names the second call, c4, and leaves call c3 running.
        assertEquals("c4", ann.receive("call-reject")["callId"]!!.jsonPrimitive.content)
        phone.tap("종료")
        ann.receive("call-end")
        gone("스피커")
        assertEquals(CallState.Idle, sagApp.container.callManager.state)
    }

    /**
     * Calls that end while a step of their setup still waits (the peer's name after connecting,
     * the TURN credentials after calling or accepting) stay ended: nothing is set up afterwards.
     */
    @Test
    fun aCallEndedDuringItsSetupStaysEnded() {
        val cat = User("cat@t.kr", "cat")
        val me = openChatWith(cat)
        cat.open()
        val socket = sagApp.container.chatSocket
        val retrofit = ApiClient.retrofit(sagApp.container.tokenStore)
        val names = retrofit.create(MessagesApi::class.java)
        val namesGate = CompletableDeferred<Unit>()
        var nameAsked = false
        var nameAnswered = false
        val slowNames = object : MessagesApi by names {
            override suspend fun users(action: String): Response<UsersResponse> {
                nameAsked = true
                namesGate.await()
                return names.users(action).also { nameAnswered = true }
            }
        }
        val credentials = retrofit.create(CallApi::class.java)
        // Starts completed, so the first call's credentials come at once. The field is replaced
        // later, and slowCredentials reads its current value on each request.
        var credentialsGate = CompletableDeferred(Unit)
        var credentialsAnswered = 0
        val slowCredentials = object : CallApi {
            override suspend fun turnCredentials() = credentialsGate.await().let {
                credentials.turnCredentials().also { credentialsAnswered++ }
            }
        }
        // A separate CallManager on the app's socket, so the gated APIs apply only to these calls.
        val calls = CallManager(sagApp, socket, MessageRepository(slowNames, socket), slowCredentials)
        fun until(what: String, done: () -> Boolean) {
            // Up to 300 rounds of 50 ms, about 15 s, before the named step fails the test.
            repeat(300) { if (done()) return; phone.idle(50) }
            throw AssertionError(what)
        }

        // Connected, then ended while the peer's name is looked up.
        calls.startCall(cat.id, "cat")
        val callId = cat.receive("call-invite")["callId"]!!.jsonPrimitive.content
        cat.signal("call-accept", me, callId)
        cat.receive("call-offer")
        cat.signal("call-answer", me, callId, offerSdp.replace("actpass", "active"))
        until("이름 조회") { nameAsked }
        // Ends the call while the name lookup is held; the late name reply below must not bring
        // the call back.
        calls.endCall()
        cat.receive("call-end")
        namesGate.complete(Unit)
        until("이름 응답") { nameAnswered }
        assertEquals(CallState.Idle, calls.state)

        // Cancelled while calling, and cancelled by the caller after accepting, both before the credentials came.
        credentialsGate = CompletableDeferred()
        // The call is cancelled before its credentials arrive.
        calls.startCall(cat.id, "cat")
        calls.cancelCall()
        cat.signal("call-invite", me, "c9")
        until("수신") { calls.state is CallState.Incoming }
        // Accepting also asks for credentials, and the caller then cancels before they arrive.
        calls.acceptCall()
        cat.signal("call-cancel", me, "c9")
        until("취소") { calls.state == CallState.Idle }
        credentialsGate.complete(Unit)
        // The gated requests come from the first call, the cancelled call and the accepted one, so
        // three replies in all. The audio mode is then checked to show none of them set up audio.
        until("자격증명") { credentialsAnswered == 3 }
        assertEquals(AudioManager.MODE_NORMAL, sagApp.getSystemService(AudioManager::class.java)!!.mode)
        assertEquals(CallState.Idle, calls.state)
    }

    @Test
    fun noTurnCredentialsEndsTheCallWithAMessage() {
        val failing = object : CallApi {
            override suspend fun turnCredentials() = Response.error<org.d32.sag.data.api.TurnCredentials>(500, "{}".toResponseBody())
        }
        val calls = CallManager(sagApp, sagApp.container.chatSocket, sagApp.container.messageRepository, failing)
        // The second startCall is ignored while the first is outgoing, so the state still names
        // bob.
        calls.startCall(7, "bob")
        calls.startCall(8, "ann")
        assertEquals(CallState.Outgoing(7, "bob"), calls.state)
        // Running the main looper lets the credentials request fail, which returns the state to
        // Idle and leaves one error for consumeError.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CallState.Idle, calls.state)
        assertEquals("서버 연결에 실패했습니다", calls.consumeError())
    }
}
