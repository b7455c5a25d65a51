/*
 * Runs Robolectric end-to-end tests that drive the app through Phone against a Backend started for
 * each test, while ChatUser plays the other side directly over the backend's HTTP API. A typical
 * test creates two users, has the peer greet me so that openChatAs can open that chat, acts in the
 * UI, and then checks the result both on screen and through the API. The tests cover attachments
 * sent from the pickers, location sharing and location requests, the album's secret album and
 * deletion, and the per-peer SecretAlbumStore.
 */
package org.d32.sag

import java.io.File
import java.time.Clock
import java.time.Duration
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.d32.sag.backend.Backend
import org.d32.sag.data.api.HistoryResponse
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.d32.sag.data.api.LatestLocationResponse
import org.d32.sag.data.api.LoginResponse
import org.robolectric.Shadows.shadowOf
import org.d32.sag.data.api.MediaResponse
import org.d32.sag.data.local.SecretAlbumStore
import org.d32.sag.phone.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * ignoreUnknownKeys lets the response classes decode replies that carry more fields than they
 * declare.
 */
private val lenient = Json { ignoreUnknownKeys = true }

/** A user played over the backend's HTTP API (the peer, or me before the app logs in). */
internal class ChatUser(private val backend: Backend, val name: String) {
    /**
     * token starts empty and is set after login, so the register and login calls in init send an
     * empty X-Auth-Token.
     */
    private val http = OkHttpClient()
    var token = ""
    var id = 0

    init {
        call("auth.php?action=register", """{"email":"$name@x.kr","password":"password1","name":"$name"}""")
        val login = lenient.decodeFromJsonElement(LoginResponse.serializer(),
            call("auth.php?action=login", """{"email":"$name@x.kr","password":"password1"}"""))
        token = login.token
        id = login.user.id
    }

    /** POSTs [json] (GET without it) to the api path; the reply's JSON object. */
    fun call(path: String, json: String? = null, body: RequestBody? = json?.toRequestBody("application/json".toMediaType())): JsonObject {
        // A caller may pass a ready body, such as a multipart upload, instead of json. With
        // neither, the request stays a GET.
        val request = Request.Builder().url(backend.apiUrl + path).header("X-Auth-Token", token)
        if (body != null) request.post(body)
        // The reply is read whole and parsed as a JSON object, so a reply that is not an object
        // throws here.
        return http.newCall(request.build()).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }

    fun history(with: ChatUser) =
        lenient.decodeFromJsonElement(HistoryResponse.serializer(), call("messages.php?action=history&with=${with.id}")).messages
}

/** Starts the app as a new process would, logs [me] in and opens the chat with [peer], who has said "안녕". */
internal fun openChatAs(me: ChatUser, peer: ChatUser): Phone {
    // The peer's message makes the chat appear in my list under the peer's name, which the
    // following taps rely on.
    peer.call("messages.php?action=send", """{"to":${me.id},"body":"안녕"}""")
    val phone = launchAndLogIn(me.name)
    phone.waitFor(peer.name, 20.0)
    phone.tap(peer.name)
    phone.waitFor("안녕", 20.0)
    return phone
}

/** A picked file under target/, a small PNG unless [bytes] are given. */
private fun file(name: String, bytes: ByteArray? = null): File {
    val out = File("target/test-files").apply { mkdirs() }.resolve(name)
    // Given bytes are written as they are; otherwise a 64×64 image filled with 0x3366CC is
    // written, and the full-screen test counts pixels of that colour.
    if (bytes != null) out.writeBytes(bytes)
    else javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
        .apply { createGraphics().run { color = java.awt.Color(0x3366CC); fillRect(0, 0, 64, 64) } }, "png", out)
    return out
}

/**
 * Native graphics mode gives screenshots real pixels for the full-screen check. With the looper
 * paused, queued UI work runs only when the test lets the looper run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = Phone.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class AttachmentsTest {
    /**
     * A field initialiser, so JUnit starts a fresh backend for each test method, and tearDown
     * shuts it down.
     */
    private val backend = Backend().start().apply { pointAppHere() }

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun imageVideoAndPdfFromThePickersReachThePeer() {
        val me = ChatUser(backend, "Ann")
        val bob = ChatUser(backend, "Bob")
        val phone = openChatAs(me, bob)
        phone.tap("＋"); phone.tap("미디어"); phone.pick(file("photo.png").path, "image/png")
        phone.tap("＋"); phone.tap("미디어"); phone.pick(file("clip.mp4", ByteArray(2048)).path, "video/mp4")
        // The three picks go out in order, which the type and name lists below rely on; sent[2] is
        // the PDF.
        phone.tap("＋"); phone.tap("파일"); phone.pick(file("doc.pdf", "%PDF-1.4\n%%EOF\n".toByteArray()).path, "application/pdf")
        phone.waitFor("📎 doc.pdf", 20.0)
        assertTrue(phone.shows("▶ 동영상"))
        // Filtered to my own messages, which drops Bob's greeting.
        val sent = bob.history(me).filter { it.sender_id == me.id }
        assertEquals(listOf("image", "video", "file"), sent.map { it.attachment_type })
        assertEquals(listOf("photo.png", "clip.mp4", "doc.pdf"), sent.map { it.attachment_name })
        // The peer can fetch what was stored.
        val pdf = OkHttpClient().newCall(Request.Builder().url(sent[2].attachment_url!!).build()).execute().use { it.body!!.string() }
        assertTrue(pdf.startsWith("%PDF"))
        phone.shot("target/attachments-chat.png")
        phone.tap("사진")
        phone.waitFor("전체 화면 사진")
        val shot = javax.imageio.ImageIO.read(phone.shot("target/attachments-full-screen.png"))
        // The source image has 4,096 pixels, so more than 100,000 pixels of its exact colour show
        // it was scaled up to fill much of the screen.
        assertTrue((0 until shot.width).sumOf { x -> (0 until shot.height).count { y -> shot.getRGB(x, y) == 0xFF3366CC.toInt() } } > 100_000)
        phone.tap("닫기")
        assertFalse(phone.shows("전체 화면 사진"))
    }

    @Test
    fun locationSharedAskedAndAnswered() {
        val me = ChatUser(backend, "Ann")
        val bob = ChatUser(backend, "Bob")
        val phone = openChatAs(me, bob)
        phone.location(37.5665, 126.978)
        phone.tap("＋"); phone.tap("나 여기있어요")
        phone.waitFor("지도에서 열기", 20.0)
        assertEquals(37.5665, bob.history(me).last().latitude!!, 1e-6)
        phone.tap("📍 위치 · 탭하면 지도에서 열기")
        // The location bubble opens a geo URI with the shared coordinates, read from the activity
        // Robolectric records as started next.
        assertEquals("geo:37.5665,126.978", shadowOf(phone.activity).nextStartedActivity.data.toString())
        // Bob asks where I am; the app's location logger answers with the device's location.
        phone.location(35.1796, 129.0756)
        bob.call("messages.php?action=send", """{"to":${me.id},"type":"location_request"}""")
        phone.waitFor("위치를 물어봤어요", 20.0)
        val latest = { lenient.decodeFromJsonElement(LatestLocationResponse.serializer(), bob.call("messages.php?action=latest_location&with=${me.id}")).message }
        // Polls for up to 20 seconds, idling the phone between reads, until Bob sees the newer
        // location as the latest one.
        val deadline = System.nanoTime() + 20_000_000_000
        while (latest()?.latitude != 35.1796) {
            assertTrue(System.nanoTime() < deadline)
            phone.idle(200)
        }
        // I ask Bob, who logged a location two hours ago: his logger's answer shows under my request.
        backend.api.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofHours(-2))
        bob.call("messages.php?action=log_location", """{"latitude":37.0,"longitude":127.0}""")
        backend.api.clock = Clock.systemDefaultZone()
        phone.tap("＋"); phone.tap("어디있나요?")
        phone.waitFor("📍 어디있나요?", 20.0)
        // Bob logs a fresh location after my request. The expected label takes characters 11 to 15
        // of its created_at, which is the hour and minute when the stamp starts with a date and a
        // separator.
        bob.call("messages.php?action=log_location", """{"latitude":33.4996,"longitude":126.5312}""")
        val answer = lenient.decodeFromJsonElement(LatestLocationResponse.serializer(), me.call("messages.php?action=latest_location&with=${bob.id}")).message!!
        phone.waitFor("Bob님 최근 위치 (${answer.created_at.drop(11).take(5)})", 20.0)
        phone.tap("Bob님 최근 위치")
        // The map opens at the fresh location, not at the one stamped two hours earlier.
        assertEquals("geo:33.4996,126.5312", shadowOf(phone.activity).nextStartedActivity.data.toString())
    }

    @Test
    fun albumMovesOnePhotoIntoTheSecretAlbumAndDeletesMine() {
        val me = ChatUser(backend, "Ann")
        val bob = ChatUser(backend, "Bob")
        // Bob sends his photo as a multipart form with the recipient id and the file, so it is
        // stored before the chat opens.
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("to", me.id.toString())
            .addFormDataPart("attachment", "bob.png", file("bob.png").asRequestBody("image/png".toMediaType())).build()
        bob.call("messages.php?action=send", body = upload)
        val phone = openChatAs(me, bob)
        phone.tap("＋"); phone.tap("미디어"); phone.pick(file("mine.png").path, "image/png")
        phone.tap("사진첩")
        phone.waitFor("사진 2", 20.0) // newest first: mine is 사진 1, Bob's 사진 2
        phone.tap("사진 2")
        phone.waitFor("전체 화면 사진")
        phone.tap("닫기")
        // The first visit sets the password.
        phone.tap("Secret Album")
        phone.type("새 비밀번호", "4321")
        phone.tap("설정")
        phone.waitFor("비밀 앨범이 비어 있습니다")
        phone.back()
        phone.longPress("사진 2")
        phone.tap("Move to Secret Album")
        // After the move, the remaining normal photo is numbered 사진 1, so no cell is labelled 사진
        // 2.
        assertFalse(phone.shows("사진 2"))
        phone.tap("Secret Album")
        // A wrong password keeps the dialog open with the error; the right one then opens the
        // secret view.
        phone.type("비밀번호", "0000")
        phone.tap("열기")
        phone.waitFor("비밀번호가 틀렸어요")
        phone.type("비밀번호", "4321")
        phone.tap("열기")
        phone.waitFor("🔒 비밀 앨범")
        // Bob's photo is the only secret one, so it is numbered 사진 1 there.
        assertTrue(phone.shows("사진 1"))
        phone.back()
        // Back in the normal album, my photo is now 사진 1, and deleting it empties the album.
        phone.longPress("사진 1")
        phone.tap("Delete")
        phone.tap("삭제")
        phone.waitFor("주고받은 사진이 없습니다", 20.0)
        val media = lenient.decodeFromJsonElement(MediaResponse.serializer(), bob.call("messages.php?action=media&with=${me.id}")).photos
        // Only Bob's photo remains on the server after the delete.
        assertEquals(listOf(bob.id), media.map { it.sender_id })
        // The secret photo is hidden in the chat too.
        phone.back()
        phone.waitFor("안녕")
        assertFalse("[사진]" in phone.screenText())
    }

    @Test
    fun secretAlbumPasswordAndIdsArePerPeer() {
        Phone.prepareDevice()
        // Checks each peer separately: peer 7 gets password 4321 while peer 8 has none, and
        // removing ids 2 and 3 from {1, 2} leaves {1} for peer 7 and nothing for peer 8.
        val store = SecretAlbumStore(sagApp)
        assertFalse(store.verifyPassword(7, ""))
        store.setPassword(7, "4321")
        assertTrue(store.verifyPassword(7, "4321"))
        assertFalse(store.verifyPassword(7, "0000"))
        assertFalse(store.hasPassword(8))
        store.addToSecret(7, listOf(1, 2))
        store.removeFromSecret(7, listOf(2, 3))
        assertEquals(setOf(1), store.secretIds(7))
        assertEquals(emptySet<Int>(), store.secretIds(8))
    }
}
