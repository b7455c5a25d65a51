/*
 * Builds the one-to-one chat screen. It creates the ChatViewModel for the peer and keeps every
 * piece of screen state in remembered MutableState holders. Those holders, not their values, are
 * handed to ChatScreenContent, so the content, this function and the dialogs below all read and
 * write the same state. Effects keyed on the view model's messages, error and list edges drive
 * scrolling, paging and snackbars, and a pending scroll id lets a search tap or a date jump scroll
 * once the target message is in the list. A pinch on the body rescales LocalDensity for the
 * content only, and the dialogs after the Scaffold each appear while their holder is non-null or
 * true.
 */
package org.d32.sag.ui.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import org.d32.sag.di.AppContainer
import org.d32.sag.di.rememberViewModel
import org.d32.sag.domain.model.CalendarEvent
import org.d32.sag.domain.model.Message
import org.d32.sag.ui.call.rememberStartCallAction
import org.d32.sag.ui.common.ThemedStatusBar
import org.d32.sag.ui.common.rememberWeather
import org.d32.sag.ui.theme.ChatAccent
import org.d32.sag.ui.theme.ChatBg
import org.d32.sag.ui.theme.ChatMuted
import org.d32.sag.ui.theme.ChatOnBg
import org.d32.sag.ui.theme.ChatSurface

/**
 * 1:1 대화 화면. [ChatScreenContent] 가 받는 상태를 모두 들고, 그 상태가 요구하는 대화상자·메뉴·
 * 날짜 선택·전체 화면 사진·이모지 선택과 상단 바(뒤로, 이름, 검색, 캘린더, 게시판, 사진첩, 통화)를 그린다.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    container: AppContainer,
    peerId: Int,
    peerName: String,
    onBack: () -> Unit,
    onOpenCalendar: () -> Unit,
    onOpenBoard: () -> Unit,
    onOpenAlbum: () -> Unit,
) {
    // The view model is created for this peerId, but nothing is loaded here; history loading
    // starts in the LaunchedEffect(Unit) further down.
    val vm = rememberViewModel { ChatViewModel(container.messageRepository, peerId) }
    // Read once when the screen enters composition, and used in the search overlay to label each
    // result as the user's own or the peer's.
    val myUserId = remember { container.tokenStore.userId }
    // 테마 설정은 화면에 들어올 때 한 번 읽는다.
    val darkTheme = remember { container.appSettings.darkChatTheme }
    ThemedStatusBar(darkTheme)
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val snackbarHostState = remember { SnackbarHostState() }
    val weather = rememberWeather()
    val startCall = rememberStartCallAction(container.callManager)

    // These are MutableState objects passed as they are, so ChatScreenContent can set a holder
    // (for example menuForMessageId or fullScreenImageUrl) and the matching dialog here reacts.
    // Passing plain values instead would break that link.
    val todaysEventsState = remember { mutableStateOf<List<CalendarEvent>>(emptyList()) }
    val eventBannerDismissedState = remember { mutableStateOf(false) }
    val showEventDetailState = remember { mutableStateOf(false) }
    // Keeps the last date jumped to, so the picker reopens on that day; the confirm button below
    // updates it.
    val pickerInitialDate = remember { mutableStateOf(LocalDate.now()) }
    val showDatePicker = remember { mutableStateOf(false) }
    // shakingMessageId names the message to shake, and searchShakeSequence is bumped on each
    // search jump, so a second jump to the same id still changes a state value.
    val shakingMessageId = remember { mutableStateOf<Int?>(null) }
    val searchShakeSequence = remember { mutableStateOf(0) }
    val menuForMessageId = remember { mutableStateOf<Int?>(null) }
    val fullScreenImageUrl = remember { mutableStateOf<String?>(null) }
    val replyingToState = remember { mutableStateOf<Message?>(null) }
    val confirmDeleteMessage = remember { mutableStateOf<Message?>(null) }
    val editingMessage = remember { mutableStateOf<Message?>(null) }
    // 비밀 앨범의 사진은 대화에서도 숨긴다. 앨범에서 돌아오면 화면이 새로 그려지며 다시 읽는다.
    val hiddenPhotoIds = remember { mutableStateOf(container.secretAlbumStore.secretIds(peerId)) }
    // When non-null, the emoji picker works in reaction mode for this message id instead of
    // writing into the draft.
    val pendingReactionMessageId = remember { mutableStateOf<Int?>(null) }
    val attachMenuExpandedState = remember { mutableStateOf(false) }
    // The draft is a TextFieldValue rather than a String, so the cursor and selection are kept and
    // emoji insertion can replace the selected range.
    val draftValueState = remember { mutableStateOf(TextFieldValue("")) }
    val showEmojiPickerState = remember { mutableStateOf(false) }
    // 검색 모드와 검색어
    var searchActive by remember { mutableStateOf(false) }
    // Each change is also sent to vm.search from the title field; clearing happens together with
    // closing search mode.
    var searchQuery by remember { mutableStateOf("") }
    // 이 id 의 메시지가 목록에 들어오면 그 위치로 스크롤한다 (날짜·메시지로 이동).
    var pendingScrollId by remember { mutableStateOf<Int?>(null) }
    // 대화 화면 배율: 설정 값에서 시작해 두 손가락으로 바꾸고, 손을 떼면 저장한다.
    var uiScale by remember { mutableFloatStateOf(container.appSettings.chatUiScale.coerceIn(0.7f, 1.8f)) }

    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris: List<Uri> ->
        pickAndSend(scope, replyingToState, context, vm, uris, "image/*")
    }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        pickAndSend(scope, replyingToState, context, vm, uris, "application/octet-stream")
    }
    // Location is shared only on a grant; a denial does nothing and shows no message.
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) shareCurrentLocation(context, vm, replyingToState)
    }

    // Keyed on Unit, so history loads once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadHistory() }

    // 오늘 일정: 이번 달의 내 일정과 상대 일정 중 오늘 것. 닫은 적이 있는 묶음이면 배너를 닫아 둔다.
    LaunchedEffect(peerId) {
        // Both strings use the device's default zone, in ISO form: year-month for the month and
        // year-month-day for today.
        val month = YearMonth.now().toString()
        val today = LocalDate.now().toString()
        // Each repository call falls back to an empty list on a failed result, and runCatching
        // turns anything thrown into an empty list for both sides. event_date is compared by its
        // first ten characters, so a date-time value matches today by its date part alone.
        val events = runCatching {
            container.calendarRepository.myEvents(month).getOrDefault(emptyList()) +
                container.calendarRepository.peerEvents(peerId, month).getOrDefault(emptyList())
        }.getOrDefault(emptyList()).filter { it.event_date.take(10) == today }
        // Sorting makes the key independent of server order: events 7 and 3 give "3,7". A new
        // event today changes the key, so a banner dismissed earlier that day shows again for the
        // new set.
        val eventIdsKey = events.map { it.id }.sorted().joinToString(",")
        eventBannerDismissedState.value = container.appSettings.isEventBannerDismissed("$peerId-$today-$eventIdsKey")
        todaysEventsState.value = events
    }

    // 최신 메시지가 바뀌면 맨 아래로 (지난 메시지를 보는 중이면 그대로).
    LaunchedEffect(vm.messages.lastOrNull()?.id) {
        // Keyed on the newest message's id, so it fires when a message is appended or the last one
        // is replaced, but not when an older page is prepended, because the last id stays the same
        // then.
        if (!vm.isJumpedAway && vm.messages.isNotEmpty()) listState.scrollToItem(vm.messages.lastIndex)
    }
    // Keyed on both the pending id and the message list. If the target is not loaded yet, the
    // effect runs again on each list change and scrolls once the message appears.
    LaunchedEffect(pendingScrollId, vm.messages) {
        val target = pendingScrollId ?: return@LaunchedEffect
        val index = vm.messages.indexOfFirst { it.id == target }
        if (index >= 0) {
            listState.scrollToItem(index)
            // Cleared only after a successful scroll, so a target that never loads stays pending
            // until another jump replaces it.
            pendingScrollId = null
        }
    }
    // 목록 양 끝에 닿으면 이전/다음 페이지
    LaunchedEffect(listState) {
        // distinctUntilChanged plus filter calls loadOlder only on the change into "at the top",
        // not on every frame spent there. The totalItemsCount check stops an empty list, whose
        // first index is also 0, from triggering it.
        snapshotFlow { listState.layoutInfo.totalItemsCount > 0 && listState.firstVisibleItemIndex == 0 }
            .distinctUntilChanged().filter { it }.collect { vm.loadOlder() }
    }
    LaunchedEffect(listState) {
        snapshotFlow {
            val info = listState.layoutInfo
            // True only when the last item is on screen: with 50 items, index 49 must be among the
            // visible items. Like the effect above, loadNewer runs once per arrival at the bottom
            // edge.
            info.totalItemsCount > 0 && info.visibleItemsInfo.lastOrNull()?.index == info.totalItemsCount - 1
        }.distinctUntilChanged().filter { it }.collect { vm.loadNewer() }
    }
    // 오류는 스낵바로. 페이지를 못 불러왔으면 다시 시도할 수 있다.
    LaunchedEffect(vm.errorMessage) {
        // The effect restarts only when the text changes, so the same error twice in a row shows
        // once unless errorMessage passes through another value between them.
        val message = vm.errorMessage ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed or its action is tapped; the retry
        // action is offered only for page load errors.
        val result = snackbarHostState.showSnackbar(message, actionLabel = if (vm.hasPageLoadError) "다시 시도" else null)
        if (result == SnackbarResult.ActionPerformed) vm.retryPage()
    }
    // 이모지 선택이 열리면 이모티콘을 불러온다.
    LaunchedEffect(showEmojiPickerState.value || pendingReactionMessageId.value != null) {
        // The key is the combined open flag, so the effect reruns only when the picker opens or
        // closes; this check skips the closing run.
        if (showEmojiPickerState.value || pendingReactionMessageId.value != null) vm.loadEmoticons()
    }

    // The dark chat theme uses its fixed palette, while the light one follows MaterialTheme, so
    // these five colors are the only theme inputs passed down.
    val bg = if (darkTheme) ChatBg else MaterialTheme.colorScheme.background
    val onBg = if (darkTheme) ChatOnBg else MaterialTheme.colorScheme.onBackground
    val muted = if (darkTheme) ChatMuted else MaterialTheme.colorScheme.outline
    val surface = if (darkTheme) ChatSurface else MaterialTheme.colorScheme.surface
    val accent = if (darkTheme) ChatAccent else MaterialTheme.colorScheme.primary

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (searchActive) {
                        // Every keystroke calls vm.search with the whole current query, not just
                        // the changed part.
                        TextField(
                            value = searchQuery,
                            onValueChange = { searchQuery = it; vm.search(it) },
                            placeholder = { Text("대화 검색") },
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedTextColor = onBg,
                                unfocusedTextColor = onBg,
                            ),
                            modifier = Modifier.fillMaxWidth()
                        )
                    } else {
                        Text(peerName, color = onBg, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로", tint = onBg)
                    }
                },
                actions = {
                    if (searchActive) {
                        // Closing search resets the query and the view model's results together,
                        // so reopening starts empty.
                        IconButton(onClick = { searchActive = false; searchQuery = ""; vm.clearSearch() }) {
                            Icon(Icons.Filled.Close, contentDescription = "검색 닫기", tint = onBg)
                        }
                    } else {
                        IconButton(onClick = { searchActive = true }) {
                            Icon(Icons.Filled.Search, contentDescription = "검색", tint = onBg)
                        }
                        IconButton(onClick = onOpenCalendar) {
                            Icon(Icons.Filled.DateRange, contentDescription = "캘린더", tint = onBg)
                        }
                        IconButton(onClick = onOpenBoard) {
                            Icon(Icons.AutoMirrored.Filled.List, contentDescription = "게시판", tint = onBg)
                        }
                        IconButton(onClick = onOpenAlbum) {
                            Icon(Icons.Filled.PhotoLibrary, contentDescription = "사진첩", tint = onBg)
                        }
                        // Starts a voice call with the same id and name this screen was opened
                        // with.
                        IconButton(onClick = { startCall(peerId, peerName) }) {
                            Icon(Icons.Filled.Call, contentDescription = "음성 통화", tint = onBg)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = bg,
        // 하단 내비게이션 바 여백은 본문이 기본 밀도로 직접 둔다.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        val baseDensity = LocalDensity.current
        // Modifier order matters: the Scaffold padding and IME padding are applied before
        // pointerInput, so the pinch area is the visible body above the keyboard.
        Box(
            Modifier.fillMaxSize().padding(padding).imePadding()
                // 두 손가락 확대/축소로 배율을 바꾼다. 한 손가락 스크롤은 목록이 그대로 받는다.
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // The Initial pass gives this parent the events before the list does, and
                        // requireUnconsumed = false lets the gesture start even if the down was
                        // already consumed.
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        var zoomed = false
                        do {
                            // Reading in the Initial pass is what lets the consume below stop the
                            // list from scrolling during a pinch.
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            // Only pressed pointers count, so one finger never changes the scale.
                            if (event.changes.count { it.pressed } >= 2) {
                                // calculateZoom is the change in finger spread since the previous
                                // event. At scale 1.7 a zoom of 1.1 gives 1.87, which is clamped
                                // to 1.8; at 0.75 a zoom of 0.9 gives 0.675, clamped to 0.7.
                                val zoom = event.calculateZoom()
                                if (zoom != 1f) {
                                    uiScale = (uiScale * zoom).coerceIn(0.7f, 1.8f)
                                    zoomed = true
                                    // Changes are consumed only on frames that actually zoomed, so
                                    // other events still reach the list.
                                    event.changes.forEach { it.consume() }
                                }
                            }
                        } while (event.changes.any { it.pressed })
                        // Written once per gesture and only if a pinch happened, so plain scrolls
                        // never touch the stored setting.
                        if (zoomed) container.appSettings.chatUiScale = uiScale
                    }
                }
        ) {
            // Only the content sees the scaled density; fontScale is kept, so text and dp sizes
            // grow by the same factor. With a density of 2.625 and a scale of 1.2, one dp becomes
            // 3.15 pixels.
            CompositionLocalProvider(
                LocalDensity provides Density(baseDensity.density * uiScale, baseDensity.fontScale)
            ) {
                // padding is zero because the Scaffold padding was already applied on the Box;
                // baseDensity is the unscaled value, captured outside the provider.
                ChatScreenContent(
                    padding = PaddingValues(0.dp),
                    baseDensity = baseDensity,
                    todaysEventsState = todaysEventsState,
                    eventBannerDismissedState = eventBannerDismissedState,
                    showEventDetailState = showEventDetailState,
                    container = container,
                    peerId = peerId,
                    myUserId = myUserId,
                    peerName = peerName,
                    darkTheme = darkTheme,
                    weather = weather,
                    vm = vm,
                    listState = listState,
                    emoticonSizeDp = container.emoticonSizeDp,
                    context = context,
                    locationPermissionLauncher = locationPermissionLauncher,
                    clipboardManager = clipboardManager,
                    scope = scope,
                    accent = accent,
                    pickerInitialDate = pickerInitialDate,
                    showDatePicker = showDatePicker,
                    shakingMessageId = shakingMessageId,
                    searchShakeSequence = searchShakeSequence,
                    menuForMessageId = menuForMessageId,
                    fullScreenImageUrl = fullScreenImageUrl,
                    replyingToState = replyingToState,
                    confirmDeleteMessage = confirmDeleteMessage,
                    editingMessage = editingMessage,
                    snackbarHostState = snackbarHostState,
                    hiddenPhotoIds = hiddenPhotoIds,
                    pendingReactionMessageId = pendingReactionMessageId,
                    muted = muted,
                    mediaPicker = mediaPicker,
                    filePicker = filePicker,
                    attachMenuExpandedState = attachMenuExpandedState,
                    onBg = onBg,
                    draftValueState = draftValueState,
                    showEmojiPickerState = showEmojiPickerState,
                )
            }
            // 검색 결과: 탭하면 그 메시지로 이동해 흔든다.
            if (searchActive && (vm.searchResults.isNotEmpty() || vm.isSearching)) {
                // Drawn after ChatScreenContent in the same Box, so it overlays the top of the
                // conversation, up to 320dp tall.
                Surface(color = surface, modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                    // The outer condition needs results or isSearching, so an empty list here
                    // means a search is still running.
                    if (vm.searchResults.isEmpty()) {
                        Text("검색 중...", color = muted, modifier = Modifier.padding(16.dp))
                    } else LazyColumn {
                        items(vm.searchResults, key = { it.id }) { result ->
                            Column(
                                Modifier.fillMaxWidth().clickable {
                                    val id = result.id
                                    // A null anchor from jumpToMessage falls back to the message's
                                    // own id as the scroll target; the shake id and sequence are
                                    // set in the same callback.
                                    vm.jumpToMessage(id) { anchorId ->
                                        pendingScrollId = anchorId ?: id
                                        shakingMessageId.value = id
                                        searchShakeSequence.value++
                                    }
                                    // Search is closed right after starting the jump, without
                                    // waiting for the callback.
                                    searchActive = false
                                    searchQuery = ""
                                    vm.clearSearch()
                                }.padding(horizontal = 16.dp, vertical = 10.dp)
                            ) {
                                // replyPreviewText gives the line shown for each result, cut to
                                // two lines.
                                Text(replyPreviewText(result), color = onBg, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                // created_at is cut to 16 characters, which for an ISO date-time
                                // keeps the date plus hours and minutes.
                                Text(
                                    "${if (result.sender_id == myUserId) "나" else peerName} · ${result.created_at.take(16)}",
                                    color = muted, style = MaterialTheme.typography.labelSmall
                                )
                            }
                            HorizontalDivider(color = muted.copy(alpha = 0.2f))
                        }
                    }
                }
            }
        }
    }

    // 이모지 선택: 입력창에 넣거나 이모티콘을 보내고, 반응을 고르는 중이면 그 메시지에 반응한다.
    val reactingTo = pendingReactionMessageId.value
    // reactingTo is read once per composition, so both callbacks keep the id even after close()
    // clears the holder.
    if (showEmojiPickerState.value || reactingTo != null) {
        // A single close resets both triggers; clearing only one would leave the picker open.
        val close = {
            showEmojiPickerState.value = false
            pendingReactionMessageId.value = null
        }
        EmojiPicker(
            emoticons = vm.emoticons,
            isLoadingEmoticons = vm.isLoadingEmoticons,
            onReloadEmoticons = { vm.loadEmoticons(force = true) },
            onDismiss = close,
            onEmojiSelected = { emoji ->
                if (reactingTo != null) {
                    // In reaction mode the emoji goes to the message and the draft is left
                    // unchanged.
                    vm.react(reactingTo, emoji)
                } else {
                    // 커서(선택 영역) 자리에 넣는다.
                    val draft = draftValueState.value
                    // selection.min and max handle a selection made right to left. With "hi" and
                    // the cursor at 2, a two-code-unit emoji replaces the empty range 2..2 and the
                    // cursor moves to 4.
                    val start = draft.selection.min
                    draftValueState.value = TextFieldValue(
                        draft.text.replaceRange(start, draft.selection.max, emoji),
                        TextRange(start + emoji.length)
                    )
                }
                close()
            },
            onEmoticonSelected = { emoticon ->
                if (reactingTo == null) {
                    // Emoticons are sent only outside reaction mode, together with the current
                    // reply target, which is then cleared; in reaction mode a tap just closes the
                    // picker.
                    vm.sendEmoticon(emoticon.image_url, emoticon.name, replyingToState.value?.id)
                    replyingToState.value = null
                }
                close()
            }
        )
    }

    // 삭제 확인
    confirmDeleteMessage.value?.let { target ->
        AlertDialog(
            onDismissRequest = { confirmDeleteMessage.value = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.deleteMessage(target.id)
                    confirmDeleteMessage.value = null
                }) { Text("삭제") }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteMessage.value = null }) { Text("취소") } },
            title = { Text("메시지 삭제") },
            text = { Text("이 메시지를 삭제할까요?") }
        )
    }

    // 메시지 수정
    editingMessage.value?.let { target ->
        var editText by remember(target.id) { mutableStateOf(target.body.orEmpty()) }
        // editText is remembered by target.id, so choosing another message resets the field to
        // that message's body, or to empty when the body is null. Save sends the text as it is,
        // even if unchanged or empty.
        AlertDialog(
            onDismissRequest = { editingMessage.value = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.editMessage(target.id, editText)
                    editingMessage.value = null
                }) { Text("저장") }
            },
            dismissButton = { TextButton(onClick = { editingMessage.value = null }) { Text("취소") } },
            title = { Text("메시지 수정") },
            text = {
                OutlinedTextField(value = editText, onValueChange = { editText = it }, label = { Text("수정할 내용") })
            }
        )
    }

    // 날짜로 이동
    if (showDatePicker.value) {
        // The Material DatePicker works in UTC milliseconds, so the date is turned into UTC
        // midnight here and read back in UTC below; using the local zone could move the shown day
        // by one.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = pickerInitialDate.value.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDatePicker.value = false
                    pickerState.selectedDateMillis?.let { millis ->
                        val date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                        // Stored so the next opening of the picker starts on this day.
                        pickerInitialDate.value = date
                        // Unlike a search jump, only the anchor is used: a null anchor leaves
                        // pendingScrollId null and nothing scrolls.
                        vm.jumpToDate(date.toString()) { anchorId -> pendingScrollId = anchorId }
                    }
                }) { Text("이동") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("취소") } }
        ) {
            // The title is padded by hand because a custom title replaces the picker's default
            // one.
            DatePicker(
                state = pickerState,
                title = { Text("날짜로 이동", modifier = Modifier.padding(start = 24.dp, end = 12.dp, top = 16.dp)) }
            )
        }
    }

    // 전체 화면 사진 (탭하면 닫힘)
    fullScreenImageUrl.value?.let { url ->
        Dialog(
            onDismissRequest = { fullScreenImageUrl.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // A tap anywhere, image included, closes the viewer; the usePlatformDefaultWidth =
            // false setting above is what lets this black box fill the screen.
            Box(
                Modifier.fillMaxSize().background(Color.Black).clickable { fullScreenImageUrl.value = null },
                contentAlignment = Alignment.Center
            ) {
                // Fit keeps the whole photo visible, letterboxed on the black background.
                AsyncImage(
                    model = url,
                    contentDescription = "전체 화면 사진",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
                // Drawn after the image so it stays on top in the corner.
                TextButton(
                    onClick = { fullScreenImageUrl.value = null },
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                ) { Text("닫기", color = Color.White) }
            }
        }
    }
}
