/*
 * Builds and holds the app's shared objects: token store, settings and secret-album store are
 * created at once, while HTTP clients, API services, the chat socket, repositories, call manager
 * and location logger are created lazily on first access. Chat theme and emoticon size are held as
 * Compose state, and their update methods write both that state and the persisted settings. The
 * init block registers a network callback that force-reconnects the shared chat socket.
 */
package org.d32.sag.di

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.d32.sag.data.api.ApiClient
import org.d32.sag.data.api.AuthApi
import org.d32.sag.data.api.CalendarApi
import org.d32.sag.data.api.CallApi
import org.d32.sag.data.api.ChatBoardApi
import org.d32.sag.data.api.MessagesApi
import org.d32.sag.data.local.AppSettings
import org.d32.sag.data.local.SecretAlbumStore
import org.d32.sag.data.local.TokenStore
import org.d32.sag.data.repo.AuthRepository
import org.d32.sag.data.repo.CalendarRepository
import org.d32.sag.data.repo.ChatBoardRepository
import org.d32.sag.data.repo.MessageRepository
import org.d32.sag.data.ws.ChatSocket

/**
 * Hand-rolled dependency container holding the process-wide singletons.
 */
class AppContainer(context: Context) {
    /**
     * The application context is kept so long-lived singletons don't hold the caller's context.
     */
    private val appContext = context.applicationContext

    val tokenStore = TokenStore(appContext)

    /** User-editable settings. */
    val appSettings: AppSettings = AppSettings(appContext)

    /** Local secret-album store. */
    val secretAlbumStore: SecretAlbumStore = SecretAlbumStore(appContext)

    /** Currently selected chat theme id; persisted in [appSettings] and observable as Compose state. */
    var chatThemeId: String by mutableStateOf(appSettings.chatThemeId)
        private set

    /** Emoticon display size in dp, clamped to 80..320 when updated. */
    var emoticonSizeDp: Int by mutableStateOf(appSettings.emoticonSizeDp)
        private set

    fun updateEmoticonSizeDp(size: Int) {
        // With the documented 80..320 range, a request of 500 stores 320 and 40 stores 80.
        val clamped = size.coerceIn(AppSettings.MIN_EMOTICON_SIZE_DP, AppSettings.MAX_EMOTICON_SIZE_DP)
        emoticonSizeDp = clamped
        appSettings.emoticonSizeDp = clamped
    }

    fun updateChatThemeId(id: String) {
        chatThemeId = id
        appSettings.chatThemeId = id
    }

    private val retrofit by lazy { ApiClient.retrofit(tokenStore) }
    /**
     * The socket gets its own client from ApiClient, built with the same token store as Retrofit.
     */
    private val okHttpClient by lazy { ApiClient.okHttpClient(tokenStore) }
    private val authApi by lazy { retrofit.create(AuthApi::class.java) }
    private val messagesApi by lazy { retrofit.create(MessagesApi::class.java) }
    private val calendarApi by lazy { retrofit.create(CalendarApi::class.java) }
    private val chatBoardApi by lazy { retrofit.create(ChatBoardApi::class.java) }
    private val callApi by lazy { retrofit.create(CallApi::class.java) }

    /**
     * A single socket instance is shared by authentication, messaging, calls and location logging.
     */
    val chatSocket: ChatSocket by lazy { ChatSocket(okHttpClient, tokenStore) }

    val authRepository: AuthRepository by lazy { AuthRepository(authApi, tokenStore, chatSocket) }

    val messageRepository: MessageRepository by lazy { MessageRepository(messagesApi, chatSocket) }

    val calendarRepository: CalendarRepository by lazy { CalendarRepository(calendarApi) }

    val chatBoardRepository: ChatBoardRepository by lazy { ChatBoardRepository(chatBoardApi) }

    val callManager: org.d32.sag.call.CallManager by lazy {
        org.d32.sag.call.CallManager(appContext, chatSocket, messageRepository, callApi)
    }

    val locationLogger: org.d32.sag.location.LocationLogger by lazy {
        org.d32.sag.location.LocationLogger(appContext, chatSocket, tokenStore, messageRepository)
    }

    /** When a network becomes available, reconnect the chat socket immediately. */
    init {
        // Any failure to register is swallowed, so building the container never fails here; the
        // socket then just gets no automatic reconnect.
        try {
            val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
            connectivity?.registerDefaultNetworkCallback(object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    // If the socket hasn't been used yet, this first access creates it and its
                    // client, on the callback's thread.
                    chatSocket.ensureConnected(force = true)
                }
            })
        } catch (_: Throwable) { /* registration failure is ignored */ }
    }
}
