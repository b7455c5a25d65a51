package org.d32.sag.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.d32.sag.data.local.TokenStore
import org.d32.sag.data.repo.MessageRepository
import org.d32.sag.data.ws.ChatEvent
import org.d32.sag.data.ws.ChatSocket

/**
 * 세션이 저장돼 있는 동안 소켓 이벤트를 듣다가, 나에게 온 위치 요청(attachment_type
 * "location_request")에 기기의 마지막 위치를 [MessageRepository.logLocation] 으로 기록해 답한다.
 * 요청한 쪽은 latestPeerLocation 으로 그 위치를 읽는다.
 */
class LocationLogger(
    private val appContext: Context,
    chatSocket: ChatSocket,
    private val tokenStore: TokenStore,
    private val messageRepository: MessageRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        chatSocket.events
            .onEach { event ->
                val message = (event as? ChatEvent.NewMessage)?.message ?: return@onEach
                if (tokenStore.token != null && message.attachment_type == "location_request" &&
                    message.receiver_id == tokenStore.userId
                ) {
                    // A failed report is dropped so the logger keeps listening.
                    runCatching { logLastKnownLocation() }
                }
            }
            .launchIn(scope)
    }

    /** GPS·네트워크 제공자 중 가장 최근의 마지막 위치를 보고한다. 권한이나 위치가 없으면 아무것도 하지 않는다. */
    private suspend fun logLastKnownLocation() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val location = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return
        messageRepository.logLocation(
            location.latitude,
            location.longitude,
            if (location.hasAccuracy()) location.accuracy else null,
        )
    }
}
