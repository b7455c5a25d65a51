package org.d32.sag.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.d32.sag.domain.model.Message

/**
 * 고른(또는 붙여넣은) 항목을 하나씩 캐시 파일로 복사해 첨부로 보낸다.
 * The type comes from the content resolver, falling back to [mime]; every item replies to the
 * message being replied to, and the reply target is cleared at once.
 */
internal fun pickAndSend(
    scope: CoroutineScope,
    replyingToState: MutableState<Message?>,
    context: Context,
    vm: ChatViewModel,
    uris: List<Uri>,
    mime: String
) {
    if (uris.isEmpty()) return
    val replyToId = replyingToState.value?.id
    replyingToState.value = null
    scope.launch {
        for (uri in uris) {
            val resolver = context.contentResolver
            val type = resolver.getType(uri) ?: mime
            // 표시 이름: OpenableColumns.DISPLAY_NAME, 없으면 경로의 마지막 부분
            val name = runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
            val file = withContext(Dispatchers.IO) {
                runCatching {
                    val out = File(context.cacheDir, "attach_${System.nanoTime()}_${name.replace('/', '_')}")
                    resolver.openInputStream(uri)!!.use { input -> out.outputStream().use { input.copyTo(it) } }
                    out
                }.getOrNull()
            }
            if (file == null) {
                Toast.makeText(context, "파일을 불러오지 못했습니다: $name", Toast.LENGTH_SHORT).show()
                continue
            }
            vm.sendAttachment(file, type, name, replyToId)
        }
    }
}

/**
 * 현재 위치(마지막으로 알려진 위치: GPS, 다음 네트워크)를 보낸다. 둘 다 없으면 한 번 새로 받아 보낸다.
 * Replies to the message being replied to and clears it.
 */
internal fun shareCurrentLocation(
    context: Context,
    vm: ChatViewModel,
    replyingToState: MutableState<Message?>
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
    ) {
        Toast.makeText(context, "위치 권한이 필요합니다", Toast.LENGTH_SHORT).show()
        return
    }
    val replyToId = replyingToState.value?.id
    replyingToState.value = null
    val send = { location: Location? ->
        if (location != null) vm.sendLocation(location.latitude, location.longitude, replyToId)
        else Toast.makeText(context, "현재 위치를 찾을 수 없습니다", Toast.LENGTH_SHORT).show()
    }
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    val lastKnown = providers.firstNotNullOfOrNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
    val provider = providers.firstOrNull { locationManager.isProviderEnabled(it) }
    when {
        lastKnown != null -> send(lastKnown)
        provider == null -> send(null)
        else -> LocationManagerCompat.getCurrentLocation(
            locationManager, provider, null as android.os.CancellationSignal?, ContextCompat.getMainExecutor(context)
        ) { send(it) }
    }
}
