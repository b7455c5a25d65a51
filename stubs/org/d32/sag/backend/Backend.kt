/*
 * STAND-IN — not part of the app. The app's backend (the `.php` scripts under
 * `https://sag.example/api/` and the chat WebSocket `wss://sag.example/ws`) is a server that can't
 * be had here, so this is a small working replacement of it on OkHttp's mockwebserver (HTTP and
 * the WebSocket upgrade): it holds users, sessions, messages, uploads, the board and the calendar
 * in memory, does the work each call names, pushes the socket envelopes ChatSocket reads and
 * relays call signals. It also serves the third-party data the app reads (market index, weather,
 * news, top 10, version.json, the update file) from files in a data directory or from
 * [Backend.thirdParty]; nothing is fetched from outside.
 *
 * In-process: `Backend().apply { start(); pointAppHere() }`. Standalone (two phone runs sharing
 * it): `main` with a port argument (default 8080), which prints the settings to pass.
 */
package org.d32.sag.backend

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.d32.sag.data.api.ErrorResponse
import org.d32.sag.data.api.NewsResponse
import org.d32.sag.data.ws.PushEnvelope

/** An answer that is not a success: [code] with `{"error": message}`. */
class ApiFailure(val code: Int, message: String) : Exception(message)

/**
 * The replacement backend. State lives in [api] ([BackendApi]); this class is the server around
 * it: HTTP routing, the WebSocket, uploaded files, emoticon images and third-party data.
 *
 * @param dataDir directory of the data files (emoticons.json, weather.json, …); the system
 *   property `sag.backend.data` overrides the default `stubs/data`.
 * @param turnUrls the TURN URL list that turn_credentials.php hands out.
 * @param turnSecret the secret shared with the TURN server for the credentials' HMAC.
 */
class Backend(
    val dataDir: File = File(System.getProperty("sag.backend.data") ?: "stubs/data"),
    var turnUrls: List<String> = listOf("turn:127.0.0.1:3478?transport=udp", "turn:127.0.0.1:3478?transport=tcp"),
    var turnSecret: String = "sag-turn-" + java.util.UUID.randomUUID(),
) {
    internal val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    /**
     * Third-party data by name, consulted before `dataDir/NAME.json`: `weather`, `news` (searched
     * by the query's words), `netflix_top10`, `version`, and `market-CODE` for a market index
     * (`market-KOSPI`, `market-INX` for `.INX`). Tests set e.g. `backend.thirdParty["weather"] = json`.
     */
    val thirdParty: MutableMap<String, String> = ConcurrentHashMap()

    /** Users, sessions, messages, board and calendar, and the actions over them. */
    val api = BackendApi(this)

    private val server = MockWebServer()
    private var started = false

    val port: Int get() = server.port

    /** `http://127.0.0.1:PORT` + [path]. */
    fun url(path: String = "/"): String = "http://127.0.0.1:$port" + (if (path.startsWith("/")) path else "/$path")
    val apiUrl: String get() = url("/api/")
    val wsUrl: String get() = "ws://127.0.0.1:$port/ws"

    /**
     * Serves on [port]: by default the port the app already points at (it reads its URLs once per
     * process, so a later backend in that process must take the port of the first), else a free
     * one. A given port is bound with address reuse, so connections left open to an earlier
     * backend don't block the next bind.
     */
    fun start(port: Int = System.getProperty("sag.api.url")?.let { URI(it).port } ?: ServerSocket(0).use { it.localPort }): Backend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        started = true
        return this
    }

    fun shutdown() {
        if (!started) return
        started = false
        sockets.values.flatten().forEach { runCatching { it.ws?.close(1001, "server closing") } }
        sockets.clear()
        runCatching { server.shutdown() }
    }

    /** Every `sag.*.url` setting that points the app at this server. */
    fun appProperties(): Map<String, String> = linkedMapOf(
        "sag.api.url" to url("/api/"),
        "sag.ws.url" to wsUrl,
        "sag.market.url" to url("/market/"),
        "sag.netflix.url" to url("/api/"),
        "sag.update.url" to url("/update/"),
        "sag.weather.url" to url("/weather/"),
        "sag.news.url" to url("/news/"),
    )

    /** Sets [appProperties] as Java system properties (read once where each client is built). */
    fun pointAppHere() {
        appProperties().forEach { (k, v) -> System.setProperty(k, v) }
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private fun handle(request: RecordedRequest): MockResponse {
        // The server keeps every request for takeRequest(); nothing here reads them, so drop them.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val url = request.requestUrl ?: return error(400, "잘못된 요청입니다.")
        val path = url.encodedPath
        return try {
            when {
                path == "/ws" -> openSocket(request)
                path == "/api/netflix_top10.php" -> thirdPartyData("netflix_top10")
                path.startsWith("/api/") -> api.handle(path.removePrefix("/api/"), Call(request))
                path.startsWith("/files/") -> api.file(path.removePrefix("/files/").substringBefore('/').toIntOrNull())
                path.startsWith("/emoticons/") -> emoticonImage(path.removePrefix("/emoticons/"))
                path.startsWith("/market/") -> thirdPartyData("market-" + url.pathSegments.last().trimStart('.'))
                path.startsWith("/weather/") -> thirdPartyData("weather")
                path.startsWith("/news/") -> news(url.queryParameter("q"))
                path.startsWith("/netflix/") -> thirdPartyData("netflix_top10")
                path == "/update/download/version.json" -> thirdPartyData("version")
                path == "/update/download/sag-messenger.apk" ->
                    bytes("application/vnd.android.package-archive", File(dataDir, "sag-messenger.apk").readBytes())
                else -> error(404, "찾을 수 없는 주소입니다.")
            }
        } catch (e: ApiFailure) {
            error(e.code, e.message ?: "요청을 처리하지 못했습니다.")
        } catch (e: Exception) {
            System.err.println("backend stand-in: ${request.method} $path: $e")
            error(400, "잘못된 요청입니다.")
        }
    }

    /** One HTTP call: query, JSON body, multipart parts, and the caller by X-Auth-Token. */
    inner class Call(val request: RecordedRequest) {
        val bodyText: String by lazy { request.body.clone().readUtf8() }
        val action: String? get() = query("action")
        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
        fun queryInt(name: String): Int? = query(name)?.takeIf { it.isNotBlank() }?.let {
            it.toIntOrNull() ?: throw ApiFailure(400, "잘못된 값입니다: $name")
        }
        fun <T> body(serializer: KSerializer<T>): T = try {
            json.decodeFromString(serializer, bodyText)
        } catch (e: Exception) {
            throw ApiFailure(400, "요청 본문이 올바르지 않습니다.")
        }
        fun bodyObject(): JsonObject = try {
            json.parseToJsonElement(bodyText).jsonObject
        } catch (e: Exception) {
            throw ApiFailure(400, "요청 본문이 올바르지 않습니다.")
        }
        val isMultipart: Boolean
            get() = request.getHeader("Content-Type")?.startsWith("multipart/", ignoreCase = true) == true
        /** The multipart parts: name → (filename, content type, bytes). */
        fun parts(): Map<String, Part> {
            val type = request.getHeader("Content-Type") ?: throw ApiFailure(400, "첨부 형식이 올바르지 않습니다.")
            val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1)
                ?: throw ApiFailure(400, "첨부 형식이 올바르지 않습니다.")
            val out = linkedMapOf<String, Part>()
            okhttp3.MultipartReader(request.body.clone(), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"] ?: continue
                    val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                    val filename = Regex("\\bfilename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    out[name] = Part(filename, part.headers["Content-Type"], part.body.readByteArray())
                }
            }
            return out
        }
        /** The caller, or 401 when X-Auth-Token is missing or unknown. */
        val userId: Int by lazy {
            api.userIdForToken(request.getHeader("X-Auth-Token")) ?: throw ApiFailure(401, "로그인이 필요합니다.")
        }
    }

    class Part(val filename: String?, val contentType: String?, val bytes: ByteArray) {
        fun text(): String = String(bytes, Charsets.UTF_8)
    }

    internal fun <T> ok(serializer: KSerializer<T>, value: T): MockResponse = jsonResponse(200, json.encodeToString(serializer, value))

    private fun jsonResponse(code: Int, body: String) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body)

    internal fun error(code: Int, message: String): MockResponse =
        jsonResponse(code, json.encodeToString(ErrorResponse.serializer(), ErrorResponse(message)))

    internal fun bytes(contentType: String, data: ByteArray, filename: String? = null): MockResponse =
        MockResponse().setResponseCode(200)
            .setHeader("Content-Type", contentType)
            .apply {
                if (filename != null) {
                    setHeader("Content-Disposition", "inline; filename*=UTF-8''" + java.net.URLEncoder.encode(filename, "UTF-8").replace("+", "%20"))
                }
            }
            .setBody(Buffer().write(data))

    // ── Third-party data and emoticon images ────────────────────────────────

    private fun thirdPartyData(name: String): MockResponse {
        val text = thirdParty[name] ?: File(dataDir, "$name.json").takeIf { it.isFile }?.readText()
            ?: return error(404, "데이터가 없습니다: $name")
        return jsonResponse(200, text)
    }

    /**
     * `/news/top-headlines?q=…`: the headlines of `news` ({"articles": [{"title", "source"}]}) whose
     * title has a word of the query, newest first as given; all of them for an empty query.
     */
    private fun news(query: String?): MockResponse {
        val text = thirdParty["news"] ?: File(dataDir, "news.json").takeIf { it.isFile }?.readText()
            ?: return error(404, "데이터가 없습니다: news")
        val words = query.orEmpty().split(' ').filter { it.isNotBlank() }
        val all = json.decodeFromString(NewsResponse.serializer(), text).articles
        val found = if (words.isEmpty()) all else all.filter { a -> words.any { a.title.contains(it, ignoreCase = true) } }
        return ok(NewsResponse.serializer(), NewsResponse(found))
    }

    private val pngCache = ConcurrentHashMap<Int, ByteArray>()

    /** `/emoticons/ID.png`: a small solid-colour placeholder in the colour emoticons.json gives. */
    private fun emoticonImage(name: String): MockResponse {
        val id = name.substringBefore('.').toIntOrNull() ?: return error(404, "이모티콘을 찾을 수 없습니다.")
        val color = api.emoticonColor(id) ?: return error(404, "이모티콘을 찾을 수 없습니다.")
        val png = pngCache.getOrPut(id) { solidPng(color) }
        return bytes("image/png", png)
    }

    private fun solidPng(rgb: Int): ByteArray {
        val image = java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 96) for (x in 0 until 96) image.setRGB(x, y, rgb)
        val out = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(image, "png", out)
        return out.toByteArray()
    }

    // ── WebSocket ───────────────────────────────────────────────────────────

    /** Open sockets by user id. */
    private val sockets = ConcurrentHashMap<Int, MutableSet<Peer>>()

    private inner class Peer(val userId: Int, val token: String) : WebSocketListener() {
        @Volatile var ws: WebSocket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            sockets.getOrPut(userId) { ConcurrentHashMap.newKeySet() }.add(this)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = relay(userId, text)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            drop()
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop()

        fun drop() {
            sockets[userId]?.remove(this)
        }
    }

    private fun openSocket(request: RecordedRequest): MockResponse {
        val token = request.requestUrl?.queryParameter("token")
        val userId = api.userIdForToken(token) ?: return error(401, "로그인이 필요합니다.")
        return MockResponse().withWebSocketUpgrade(Peer(userId, token!!))
    }

    /** Whether [userId] has an open socket. */
    fun isOnline(userId: Int): Boolean = sockets[userId]?.isNotEmpty() == true

    /** Sends [envelope] to every open socket of each of [userIds]. */
    fun push(userIds: Collection<Int>, envelope: PushEnvelope) {
        val text = json.encodeToString(PushEnvelope.serializer(), envelope)
        userIds.toSet().forEach { id -> sockets[id]?.forEach { it.ws?.send(text) } }
    }

    /** Closes the sockets opened with [token] (logout ends the session). */
    internal fun closeSockets(token: String) {
        sockets.values.forEach { set -> set.filter { it.token == token }.forEach { it.drop(); it.ws?.close(1000, "logged out") } }
    }

    /**
     * A `call-*` signal from [fromUserId] (ChatSocket.sendCallSignal: type, to, callId, sdp…) goes
     * to `to` with `from` set; when `to` has no open socket the caller gets `call-unavailable`.
     */
    private fun relay(fromUserId: Int, text: String) {
        val to = runCatching { json.parseToJsonElement(text).jsonObject["to"]?.jsonPrimitive?.intOrNull }.getOrNull() ?: return
        val signal = runCatching { json.decodeFromString(PushEnvelope.serializer(), text) }.getOrNull() ?: return
        if (!signal.type.startsWith("call-") || signal.callId == null) return
        if (to != fromUserId && isOnline(to)) {
            push(listOf(to), signal.copy(from = fromUserId))
        } else {
            push(listOf(fromUserId), PushEnvelope("call-unavailable", callId = signal.callId))
        }
    }
}

/** Runs the replacement standalone: `main [PORT] [DATA_DIR]`, port 8080 by default. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val backend = args.getOrNull(1)?.let { Backend(dataDir = File(it)) } ?: Backend()
    backend.start(port)
    println("SAG backend stand-in on ${backend.url("/")} (data: ${backend.dataDir.absolutePath})")
    println(backend.appProperties().entries.joinToString(" ") { "-D${it.key}=${it.value}" })
    val stop = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { backend.shutdown(); stop.countDown() })
    stop.await()
}
