package org.d32.sag.ui.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.d32.sag.di.AppContainer
import org.d32.sag.domain.model.Message
import org.d32.sag.domain.model.MessageReplyPreview
import org.d32.sag.ui.common.CompactMenu
import org.d32.sag.ui.theme.ChatBubbleMine
import org.d32.sag.ui.theme.ChatBubbleOther
import org.d32.sag.ui.theme.ChatMuted
import org.d32.sag.ui.theme.ChatOnBg

/** 첨부 종류별 한 줄 설명. 본문이 없는 메시지의 답장 미리보기에 쓴다. */
private fun attachmentLabel(type: String?, name: String?): String = when (type) {
    "image" -> "📷 사진"
    "video" -> "🎬 동영상"
    "file" -> "📎 ${name ?: "파일"}"
    "emoticon" -> "이모티콘"
    "location" -> "📍 위치"
    "location_request" -> "📍 위치 요청"
    else -> name ?: ""
}

/** 답장 미리보기 글: 본문, 없으면 첨부 종류. */
fun replyPreviewText(message: Message): String =
    message.body?.takeIf { it.isNotBlank() }
        ?: if (message.latitude != null && message.longitude != null) "📍 위치"
        else attachmentLabel(message.attachment_type, message.attachment_name)

private fun replyPreviewText(preview: MessageReplyPreview): String =
    preview.body?.takeIf { it.isNotBlank() } ?: attachmentLabel(preview.attachment_type, null)

/** 지도 앱으로 좌표를 연다. 처리할 앱이 없으면 아무것도 하지 않는다. */
private fun openMap(context: Context, latitude: Double, longitude: Double) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude"))) }
}

/** 동영상·파일은 보기 인텐트로 연다. */
private fun openUrl(context: Context, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/**
 * 메시지 한 개: 날짜가 바뀌면 날짜 줄(탭 → 날짜 선택), 말풍선(답장 미리보기, 본문/첨부, 수정 표시),
 * 반응, 시간과 읽음 표시. 길게 누르면 메시지 메뉴가 열린다.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatMessageItem(
    index: Int,
    message: Message,
    vm: ChatViewModel,
    myUserId: Int,
    peerName: String,
    darkTheme: Boolean,
    emoticonSizeDp: Int,
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    clipboardManager: ClipboardManager,
    scope: CoroutineScope,
    container: AppContainer,
    peerId: Int,
    pickerInitialDate: MutableState<LocalDate>,
    showDatePicker: MutableState<Boolean>,
    shakingMessageId: MutableState<Int?>,
    searchShakeSequence: MutableState<Int>,
    menuForMessageId: MutableState<Int?>,
    fullScreenImageUrl: MutableState<String?>,
    replyingToState: MutableState<Message?>,
    confirmDeleteMessage: MutableState<Message?>,
    editingMessage: MutableState<Message?>,
    snackbarHostState: SnackbarHostState,
    hiddenPhotoIds: MutableState<Set<Int>>,
    pendingReactionMessageId: MutableState<Int?>,
) {
    val isMine = message.sender_id == myUserId
    val onBg = if (darkTheme) ChatOnBg else MaterialTheme.colorScheme.onBackground
    val muted = if (darkTheme) ChatMuted else MaterialTheme.colorScheme.outline
    val bubble = if (isMine) {
        if (darkTheme) ChatBubbleMine else MaterialTheme.colorScheme.primary
    } else {
        if (darkTheme) ChatBubbleOther else MaterialTheme.colorScheme.surfaceVariant
    }
    val onBubble = if (darkTheme) ChatOnBg
    else if (isMine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant

    Column(Modifier.fillMaxWidth()) {
        // 날짜가 바뀌는 첫 메시지 위에 날짜 줄
        val day = message.created_at.take(10)
        val previousDay = vm.messages.getOrNull(index - 1)?.created_at?.take(10)
        if (day != previousDay) {
            val date = runCatching { LocalDate.parse(day) }.getOrNull()
            Text(
                date?.let { "${it.year}년 ${it.monthValue}월 ${it.dayOfMonth}일" } ?: day,
                style = MaterialTheme.typography.labelMedium,
                color = muted,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(vertical = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        if (date != null) pickerInitialDate.value = date
                        showDatePicker.value = true
                    }
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }
        // 비밀 앨범으로 옮긴 사진은 대화에도 보이지 않는다.
        if (message.id !in hiddenPhotoIds.value) {
            // 검색 결과로 이동한 메시지를 좌우로 흔든다.
            val shake = remember { Animatable(0f) }
            LaunchedEffect(shakingMessageId.value, searchShakeSequence.value) {
                if (shakingMessageId.value == message.id) {
                    repeat(3) {
                        shake.animateTo(10f, tween(60))
                        shake.animateTo(-10f, tween(60))
                    }
                    shake.animateTo(0f, tween(60))
                }
            }

            val isLocation = message.latitude != null && message.longitude != null
            val isRequest = message.attachment_type == "location_request"
            val isEmoticon = message.attachment_type == "emoticon"
            val menuItems = buildList<Pair<String, () -> Unit>> {
                add("답장" to { replyingToState.value = message })
                message.body?.takeIf { it.isNotEmpty() }?.let { body ->
                    add("복사" to {
                        clipboardManager.setText(AnnotatedString(body))
                        scope.launch { snackbarHostState.showSnackbar("복사했습니다") }
                    })
                }
                add("반응" to { pendingReactionMessageId.value = message.id })
                if (isMine) {
                    if (message.attachment_type == null && !isLocation && message.body != null) {
                        add("수정" to { editingMessage.value = message })
                    }
                    add("삭제" to { confirmDeleteMessage.value = message })
                }
            }

            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .offset { IntOffset(shake.value.dp.roundToPx(), 0) },
                horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
            ) {
                Box {
                    Column(
                        Modifier
                            .widthIn(max = 280.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (isEmoticon) Color.Transparent else bubble)
                            .combinedClickable(
                                onClick = {
                                    when {
                                        isLocation -> openMap(context, message.latitude!!, message.longitude!!)
                                        message.attachment_type == "image" ->
                                            fullScreenImageUrl.value = message.attachment_url
                                        message.attachment_type == "video" || message.attachment_type == "file" ->
                                            message.attachment_url?.let { openUrl(context, it) }
                                    }
                                },
                                onLongClick = { menuForMessageId.value = message.id }
                            )
                            .padding(if (isEmoticon) 0.dp else 10.dp)
                    ) {
                        // 답장 대상 미리보기
                        message.reply_to?.let { preview ->
                            Column(
                                Modifier
                                    .padding(bottom = 6.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(onBubble.copy(alpha = 0.12f))
                                    .padding(horizontal = 8.dp, vertical = 4.dp)
                            ) {
                                Text(
                                    if (preview.sender_id == myUserId) "나" else peerName,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = onBubble.copy(alpha = 0.8f)
                                )
                                Text(
                                    replyPreviewText(preview),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = onBubble.copy(alpha = 0.8f),
                                    maxLines = 1
                                )
                            }
                        }
                        when {
                            isLocation -> Text(
                                "📍 위치 · 탭하면 지도에서 열기",
                                color = onBubble
                            )
                            isRequest -> LocationRequestContent(
                                isMine, peerName, peerId, message.created_at, container, context, vm, replyingToState,
                                locationPermissionLauncher, onBubble
                            )
                            isEmoticon -> AsyncImage(
                                model = message.attachment_url,
                                contentDescription = message.attachment_name ?: "이모티콘",
                                modifier = Modifier.size(emoticonSizeDp.dp)
                            )
                            message.attachment_type == "image" -> AsyncImage(
                                model = message.attachment_thumb_url ?: message.attachment_url,
                                contentDescription = "사진",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.size(200.dp).clip(RoundedCornerShape(8.dp))
                            )
                            message.attachment_type == "video" -> Box(
                                Modifier.size(200.dp, 140.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black),
                                contentAlignment = Alignment.Center
                            ) {
                                message.attachment_thumb_url?.let {
                                    AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(200.dp, 140.dp))
                                }
                                Text("▶ 동영상", color = Color.White)
                            }
                            message.attachment_type == "file" -> Text(
                                "📎 ${message.attachment_name ?: "파일"}" +
                                    (message.attachment_size?.let { " (${(it + 1023) / 1024}KB)" } ?: ""),
                                color = onBubble
                            )
                        }
                        // 첨부에 붙은 글 또는 일반 글
                        if (!message.body.isNullOrEmpty() && !isRequest) {
                            Text(message.body, color = onBubble, style = MaterialTheme.typography.bodyMedium)
                        }
                        if (message.edited_at != null) {
                            Text("(수정됨)", color = onBubble.copy(alpha = 0.7f), fontSize = 11.sp)
                        }
                    }
                    CompactMenu(
                        expanded = menuForMessageId.value == message.id,
                        onDismiss = { menuForMessageId.value = null },
                        items = menuItems,
                        alignment = if (isMine) Alignment.TopEnd else Alignment.TopStart
                    )
                }
                // 반응: 이모지별 개수
                if (message.reactions.isNotEmpty()) {
                    Text(
                        message.reactions.groupBy { it.emoji }
                            .entries.joinToString("  ") { (emoji, list) -> if (list.size > 1) "$emoji ${list.size}" else emoji },
                        fontSize = 13.sp,
                        color = onBg,
                        modifier = Modifier.padding(top = 2.dp, start = 4.dp, end = 4.dp)
                    )
                }
                Row(Modifier.padding(horizontal = 4.dp)) {
                    if (isMine && message.read_at != null) {
                        Text("읽음 ", fontSize = 11.sp, color = muted)
                    }
                    Text(message.created_at.drop(11).take(5), fontSize = 11.sp, color = muted)
                }
            }
        }
    }
}

/**
 * 위치 요청 말풍선. 내가 보낸 요청이면 상대가 마지막으로 기록한 위치(있으면)를 보여 주고,
 * 받은 요청이면 내 위치를 보내는 버튼을 둔다.
 */
@Composable
private fun LocationRequestContent(
    isMine: Boolean,
    peerName: String,
    peerId: Int,
    requestedAt: String,
    container: AppContainer,
    context: Context,
    vm: ChatViewModel,
    replyingToState: MutableState<Message?>,
    locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    color: Color,
) {
    if (isMine) {
        var latest by remember { mutableStateOf<Message?>(null) }
        // 상대의 위치 기록기가 이 요청에 응답할 때까지(요청보다 오래되지 않은 위치) 잠시 다시 묻는다.
        LaunchedEffect(Unit) {
            repeat(15) {
                latest = runCatching { container.messageRepository.latestPeerLocation(peerId).getOrNull() }.getOrNull()
                if (latest?.latitude != null && latest?.longitude != null && latest!!.created_at >= requestedAt) return@LaunchedEffect
                delay(2_000)
            }
        }
        Column {
            Text("📍 어디있나요?", color = color)
            val found = latest
            val lat = found?.latitude
            val lon = found?.longitude
            if (found != null && lat != null && lon != null) {
                Text(
                    "${peerName}님 최근 위치 (${found.created_at.drop(11).take(5)}) · 지도에서 열기",
                    color = color,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.clickable { openMap(context, lat, lon) }.padding(top = 4.dp)
                )
            } else {
                Text("아직 위치 기록이 없습니다", color = color.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
            }
        }
    } else {
        Column {
            Text("📍 ${peerName}님이 위치를 물어봤어요", color = color)
            TextButton(onClick = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    shareCurrentLocation(context, vm, replyingToState)
                } else {
                    locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }) { Text("내 위치 보내기", color = color) }
        }
    }
}
