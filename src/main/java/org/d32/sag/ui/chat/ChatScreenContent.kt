/*
 * Renders the chat screen body as one column: a banner for today's calendar events with a detail
 * dialog, the message list stacked with weather, star-rain, heart and easter-egg overlays plus a
 * pill that returns to the latest message, a reply preview, and the input row. Nearly all state is
 * owned by the caller and passed in as MutableState holders, which this function reads and writes
 * through delegated properties, so each write recomposes the caller's screen. Each message is
 * drawn by ChatMessageItem, which receives the same holders, so a reply target it sets shows up in
 * the preview here. User actions go to the ChatViewModel, to container.appSettings, or to the
 * launchers passed in.
 */
package org.d32.sag.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.content.MediaType
import androidx.compose.foundation.content.consume
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.content.hasMediaType
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import org.d32.sag.di.AppContainer
import org.d32.sag.domain.model.CalendarEvent
import org.d32.sag.domain.model.Message
import org.d32.sag.ui.common.ChatWeatherOverlay
import org.d32.sag.ui.common.CompactMenu
import org.d32.sag.ui.common.WeatherInfo

/**
 * The opt-in is needed for the experimental contentReceiver, hasMediaType and consume APIs used on
 * the text field below.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatScreenContent(
    padding: PaddingValues,
    baseDensity: Density,
    todaysEventsState: MutableState<List<CalendarEvent>>,
    eventBannerDismissedState: MutableState<Boolean>,
    showEventDetailState: MutableState<Boolean>,
    container: AppContainer,
    peerId: Int,
    myUserId: Int,
    peerName: String,
    darkTheme: Boolean,
    weather: WeatherInfo?,
    vm: ChatViewModel,
    listState: LazyListState,
    emoticonSizeDp: Int,
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    clipboardManager: ClipboardManager,
    scope: CoroutineScope,
    accent: Color,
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
    muted: Color,
    mediaPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    filePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    attachMenuExpandedState: MutableState<Boolean>,
    onBg: Color,
    draftValueState: MutableState<TextFieldValue>,
    showEmojiPickerState: MutableState<Boolean>,
) {
    // Delegating to the caller's holders means every read subscribes this composition and every
    // write goes straight back to the caller. todaysEvents is a val because this function only
    // reads it.
    val todaysEvents by todaysEventsState
    var eventBannerDismissed by eventBannerDismissedState
    var showEventDetail by showEventDetailState
    var replyingTo by replyingToState
    var attachMenuExpanded by attachMenuExpandedState
    var draftValue by draftValueState
    var showEmojiPicker by showEmojiPickerState

        // The message Box takes weight 1f, so the banner above and the reply preview and input row
        // below keep their natural height and the input stays pinned to the bottom.
        Column(Modifier.fillMaxSize().padding(padding)) {
            // 오늘 일정 알림. 탭 → 전체 목록.
            if (todaysEvents.isNotEmpty() && !eventBannerDismissed) {
                // LocalDate.toString gives the ISO date in the device's default zone and is
                // recomputed on every composition. It only feeds the dismissal key.
                val today = LocalDate.now().toString()
                // Sorting makes the key independent of list order, so events with ids 7 and 3 give
                // "3,7" in either order. The list is never empty here because of the guard above.
                val eventIdsKey = todaysEvents.map { it.id }.sorted().joinToString(",")
                // 이벤트가 여러 개면 한 줄씩 나열하고 세로 스크롤로 확인
                val summaryLines = if (todaysEvents.size == 1) listOf("이벤트 알림 · 오늘 일정: ${todaysEvents[0].title}")
                else listOf("이벤트 알림 · 오늘 일정 ${todaysEvents.size}건") +
                    todaysEvents.map { "· ${it.title}" }
                // The scroll state lives inside the if, so it is discarded whenever the banner
                // hides. The LaunchedEffect keyed on eventIdsKey rewinds it to the top only when
                // the set of event ids changes, not on every recomposition.
                val scrollState = rememberScrollState()
                // 이벤트가 바뀌면 처음 위치로 되감는다
                LaunchedEffect(eventIdsKey) { scrollState.scrollTo(0) }
                // Tapping anywhere on the banner opens the detail dialog. The close button inside
                // handles its own click, so tapping it dismisses the banner without opening the
                // dialog.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(10.dp)).background(Color(0xFFE4D9FF))
                        .clickable { showEventDetail = true }
                        .padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("📅", fontSize = 15.sp)
                    Spacer(Modifier.width(8.dp))
                    // The 40dp cap with vertical scroll fits a single summary line. With three
                    // events there are four lines (a header plus one per title), and the user
                    // scrolls through them.
                    Column(Modifier.weight(1f).heightIn(max = 40.dp).verticalScroll(scrollState)) {
                        summaryLines.forEach { line ->
                            Text(
                                line,
                                style = MaterialTheme.typography.bodySmall,
                                // 가독성: 14sp, 고대비 진한 보라
                                fontSize = 14.sp,
                                color = Color(0xFF3D1F8C) // 진한 남보라 (가독)
                            )
                        }
                    }
                    // The local flag is set first so the banner disappears in this frame without
                    // waiting on settings. The stored key joins peer, day and event ids, so peer
                    // 12 with ids 7 and 3 gives "12-<today>-3,7". A different event set or day
                    // yields a different key.
                    IconButton(onClick = {
                        // 로컬 상태를 즉시 갱신하고, 이벤트 세트별 키로 닫힘을 저장한다.
                        eventBannerDismissed = true
                        container.appSettings.dismissEventBanner("$peerId-$today-$eventIdsKey")
                    }, modifier = Modifier.size(24.dp)) { Text("×", fontSize = 16.sp) }
                }
            }
            // 오늘 일정 전체 목록 대화상자
            if (showEventDetail && todaysEvents.isNotEmpty()) {
                // The dialog separates entries with a blank line and adds an indented description
                // line only when the description is non-blank. Because it also requires a
                // non-empty event list, it vanishes if the events clear while showEventDetail is
                // still true.
                AlertDialog(
                    onDismissRequest = { showEventDetail = false },
                    confirmButton = { TextButton(onClick = { showEventDetail = false }) { Text("닫기") } },
                    title = { Text("📅 오늘의 일정") },
                    text = { Text(todaysEvents.joinToString("\n\n") { "• ${it.title}" + if (!it.description.isNullOrBlank()) "\n   ${it.description}" else "" }) }
                )
            }
            // Children draw in declaration order: the weather overlay (dark theme only), star
            // rain, the message list, hearts, easter eggs, and finally the jump-back pill on top.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // 어두운 테마에서만 날씨 오버레이
                if (darkTheme) ChatWeatherOverlay(weather, Modifier.matchParentSize())
                // StarRain is keyed by vm.starRainId and sized to the list area, behind the
                // messages.
                StarRain(vm.starRainId, Modifier.matchParentSize())
                LazyColumn(
                    state = listState,
                    // 좌우 패딩만 둔다
                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp)
                ) {
                    // Keying items by message id keeps per-item state and scroll anchoring stable
                    // when messages are inserted. LazyColumn rejects duplicate keys, so ids in
                    // vm.messages must be unique.
                    itemsIndexed(vm.messages, key = { _, m -> m.id }) { index, message ->
                        ChatMessageItem(
                            index, message, vm, myUserId, peerName, darkTheme, emoticonSizeDp, context,
                            locationPermissionLauncher, clipboardManager, scope, container, peerId,
                            pickerInitialDate, showDatePicker, shakingMessageId, searchShakeSequence,
                            menuForMessageId, fullScreenImageUrl, replyingToState, confirmDeleteMessage,
                            editingMessage, snackbarHostState, hiddenPhotoIds, pendingReactionMessageId
                        )
                    }
                }
                // 메시지 목록 위 이펙트
                HeartCelebration(vm.heartCelebrationId, Modifier.matchParentSize())
                // 이스터에그 오버레이
                EasterEggOverlay(vm.easterEggEvents, Modifier.matchParentSize())
                // 점프 후 최신으로 돌아가는 표시 (탭 → 최신으로)
                if (vm.isJumpedAway) {
                    // The pill appears only while vm.isJumpedAway is true. Tapping it calls
                    // returnToLatest, which leaves the jumped position.
                    Surface(
                        color = accent, shape = RoundedCornerShape(16.dp),
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp)
                            .clickable { vm.returnToLatest() }
                    ) {
                        // The label is held to one line and ellipsized so the pill never grows
                        // over the list on narrow screens.
                        Text("지난 메시지 · 마지막 대화로 복귀하려면 클릭",
                            style = MaterialTheme.typography.labelMedium,
                            color = Color.White,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                    }
                }
            }

            // 답장 대상 미리보기 (취소 가능)
            replyingTo?.let { target ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The header reads "나" (me) when the target was sent by myUserId, otherwise it
                    // shows the peer's name.
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${if (target.sender_id == myUserId) "나" else peerName}에게 답장",
                            style = MaterialTheme.typography.labelMedium, color = accent
                        )
                        Text(
                            replyPreviewText(target),
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall, color = muted
                        )
                    }
                    // Clearing the holder hides this row, and the next send goes out with a null
                    // reply id.
                    IconButton(onClick = { replyingTo = null }, modifier = Modifier.size(28.dp)) { Text("×", color = muted) }
                }
            }

            // The input row holds three parts in order: the attach button with its menu, the
            // bordered field with the emoji button, and the send button.
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // 좌측 첨부 버튼 — 팝업 메뉴(미디어/파일/나 여기있어요/어디있나요?)
                Box {
                    IconButton(onClick = { attachMenuExpanded = true }) { Text("＋", fontSize = 18.sp, color = accent) }
                    // Menu items are label-to-lambda pairs. Visibility is driven only by
                    // attachMenuExpanded, which the plus button sets and onDismiss clears.
                    CompactMenu(
                        expanded = attachMenuExpanded,
                        onDismiss = { attachMenuExpanded = false },
                        items = listOf(
                            "미디어" to {
                                // The picker is limited to images and videos. The chosen URIs
                                // arrive in the caller's launcher callback, not here.
                                mediaPicker.launch(PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                            },
                            "파일" to { filePicker.launch("*/*") },
                            "나 여기있어요" to {
                                // 권한 있으면 바로 공유, 없으면 권한 요청.
                                if (ContextCompat.checkSelfPermission(
                                        context, Manifest.permission.ACCESS_FINE_LOCATION
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) {
                                    // With the fine-location permission already granted, the
                                    // location is shared at once. The reply holder is passed along
                                    // with it.
                                    shareCurrentLocation(context, vm, replyingToState)
                                } else {
                                    // Without permission this only asks for it. Whatever follows a
                                    // grant is handled by the caller's launcher result.
                                    locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                                }
                            },
                            "어디있나요?" to {
                                // 상대에게 위치 공유를 '요청'
                                vm.requestLocation { ok, _ ->
                                    Toast.makeText(
                                        context,
                                        if (ok) "${peerName}님에게 위치 공유를 요청했습니다" else "요청을 보내지 못했습니다",
                                        if (ok) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        ),
                        alignment = Alignment.BottomStart
                    )
                }
                // 입력창 + 인라인 이모티콘 버튼
                Row(
                    Modifier.weight(1f).heightIn(min = 48.dp)
                        .border(1.dp, muted.copy(alpha = 0.4f), RoundedCornerShape(20.dp))
                        .padding(start = 16.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A TextFieldValue holds the cursor and selection as well as the text, so
                    // edits keep the caret in place across recompositions.
                    BasicTextField(
                        value = draftValue,
                        onValueChange = { draftValue = it },
                        modifier = Modifier.weight(1f)
                            // 붙여넣은 이미지는 바로 전송하고, URI 가 있는 항목만 소비한다.
                            .contentReceiver { transferableContent ->
                                if (transferableContent.hasMediaType(MediaType.Image)) {
                                    // This branch runs only for content that carries an image
                                    // media type. Other content skips it entirely.
                                    val clipData = transferableContent.clipEntry.clipData
                                    // Clip items without a URI are dropped, so a clip with two
                                    // items of which only one has a URI yields a one-element list.
                                    val uris = (0 until clipData.itemCount).mapNotNull { clipData.getItemAt(it).uri }
                                    pickAndSend(scope, replyingToState, context, vm, uris, "image/*")
                                    // consume removes only the items that have a URI and returns
                                    // the rest, so any text parts of the same paste still reach
                                    // the field.
                                    transferableContent.consume { item -> item.uri != null }
                                } else {
                                    // Returning the content unchanged lets the field handle
                                    // non-image pastes normally.
                                    transferableContent
                                }
                            }
                            .padding(vertical = 8.dp),
                        // 입력 글자색 = onBg
                        textStyle = MaterialTheme.typography.bodyMedium.copy(color = onBg),
                        singleLine = true,
                        cursorBrush = SolidColor(accent),
                        decorationBox = { innerTextField ->
                            Box {
                                // The placeholder sits under the real field and shows only while
                                // the draft text is empty.
                                if (draftValue.text.isEmpty()) Text("메시지 입력", color = muted)
                                innerTextField()
                            }
                        }
                    )
                    // This only raises the flag. The emoji picker itself is drawn by whoever
                    // observes showEmojiPickerState.
                    IconButton(
                        onClick = { showEmojiPicker = true },
                        modifier = Modifier.size(43.2.dp)
                    ) { Text("🙂", fontSize = 18.sp) }
                }
                // The text and reply id are read before the draft and reply are reset, so they
                // reach sendText intact. No blank check happens here.
                IconButton(onClick = {
                    vm.sendText(draftValue.text, replyingTo?.id)
                    draftValue = TextFieldValue("")
                    replyingTo = null
                }) { Text("▶", color = accent) }
            }
            // 기본 밀도로 그리는 하단 영역
            CompositionLocalProvider(LocalDensity provides baseDensity) {
                // Only the bottom spacer uses baseDensity, so the navigation-bar inset is measured
                // with the base density rather than any density set higher up.
                Spacer(Modifier.navigationBarsPadding())
            }
    }
}
