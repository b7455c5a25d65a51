/*
 * Shows the photo album for one chat peer. PhotoAlbumViewModel loads the shared photos, and the
 * screen splits them into a normal view and a secret view using the photo ids SecretAlbumStore
 * holds for that peer. Screen state lives in MutableState holders created here and passed by
 * reference to the top bar actions and tap handlers, so they and the dialogs all act on the same
 * selection, mode and dialog flags. Dialogs at the end confirm deletion, check or set the per-peer
 * password before the secret view opens, and show one photo full screen.
 */
package org.d32.sag.ui.photoalbum

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import org.d32.sag.di.AppContainer
import org.d32.sag.di.rememberViewModel
import org.d32.sag.domain.model.ChatPhoto
import org.d32.sag.ui.common.ThemedStatusBar
import org.d32.sag.ui.theme.ChatBg
import org.d32.sag.ui.theme.ChatMuted
import org.d32.sag.ui.theme.ChatOnBg

/** Leaves selection mode and forgets the selection. */
internal fun exitSelection(
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Int>>
) {
    // Both values are reset together, so the next selection starts empty rather than from the last
    // one.
    selectionMode.value = false
    selectedIds.value = emptySet()
}

/**
 * 대화 상대와 주고받은 사진/영상 앨범. 비밀 앨범으로 옮긴 사진은 일반 앨범에서 숨기고,
 * 비밀번호를 입력해야 볼 수 있다.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun PhotoAlbumScreen(
    container: AppContainer,
    peerId: Int,
    peerName: String,
    onBack: () -> Unit,
) {
    val vm = rememberViewModel { PhotoAlbumViewModel(container.messageRepository, peerId) }
    val secretStore = container.secretAlbumStore
    val context = LocalContext.current
    // Read once when the screen enters composition, so changing the setting while the album is
    // open does not restyle it.
    val darkTheme = remember { container.appSettings.darkChatTheme }
    ThemedStatusBar(darkTheme)
    // The dark chat theme uses the chat colours; otherwise the Material theme's background,
    // onBackground and outline colours fill the same three roles.
    val bg = if (darkTheme) ChatBg else MaterialTheme.colorScheme.background
    val onBg = if (darkTheme) ChatOnBg else MaterialTheme.colorScheme.onBackground
    val muted = if (darkTheme) ChatMuted else MaterialTheme.colorScheme.outline

    val selectionMode = remember { mutableStateOf(false) }
    val showingSecret = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Starts from the store's ids for this peer and is refreshed from the store each time a
    // password dialog opens the secret view.
    val secretIds = remember { mutableStateOf(secretStore.secretIds(peerId)) }
    val confirmDelete = remember { mutableStateOf(false) }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val showEnterPasswordDialog = remember { mutableStateOf(false) }
    val showSetPasswordDialog = remember { mutableStateOf(false) }
    val fullScreenUrl = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) { vm.load() }

    // 일반 앨범은 비밀 사진을 빼고, 비밀 앨범은 비밀 사진만 보여 준다.
    val displayedPhotos = vm.photos.filter { (it.id in secretIds.value) == showingSecret.value }

    // 뒤로: 선택 모드 → 해제, 비밀 앨범 → 일반 앨범, 그 외 → 화면 닫기
    val goBack = {
        when {
            // Selection mode is left first. With photos selected in the secret view, one back
            // press clears the selection and a second returns to the normal album.
            selectionMode.value -> exitSelection(selectionMode, selectedIds)
            showingSecret.value -> showingSecret.value = false
            else -> onBack()
        }
    }
    // Enabled only in selection or secret mode, so in the plain album the system back press is not
    // intercepted here. The top bar arrow still reaches onBack through goBack.
    BackHandler(enabled = selectionMode.value || showingSecret.value) { goBack() }

    // The state holders themselves are passed, not their current values, so these actions can read
    // and change the selection, mode, ids and dialog flags that this screen renders.
    val topBarActions = PhotoAlbumTopBarActions(
        secretStore, peerId, displayedPhotos, selectionMode, showingSecret, selectedIds, secretIds,
        onBg, confirmDelete, passwordError, showEnterPasswordDialog, showSetPasswordDialog
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when {
                            // With three photos selected the title reads 3개 선택됨. Selection mode
                            // also takes priority over the secret view for the title.
                            selectionMode.value -> "${selectedIds.value.size}개 선택됨"
                            showingSecret.value -> "🔒 비밀 앨범"
                            else -> "$peerName 앨범"
                        },
                        color = onBg
                    )
                },
                navigationIcon = {
                    IconButton(onClick = goBack) {
                        // Follows the same priority as goBack: a close icon while selecting, an
                        // arrow otherwise.
                        if (selectionMode.value) Icon(Icons.Default.Close, contentDescription = "선택 취소", tint = onBg)
                        else Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로", tint = onBg)
                    }
                },
                actions = { topBarActions(this) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg),
            )
        },
        containerColor = bg,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            vm.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(12.dp)) }
            when {
                // The spinner shows only while the current view has nothing to show, so photos
                // already on screen stay visible during a reload.
                displayedPhotos.isEmpty() && vm.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // The empty message says which view is empty, the secret one or the normal one.
                displayedPhotos.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(if (showingSecret.value) "비밀 앨범이 비어 있습니다" else "주고받은 사진이 없습니다", color = muted)
                }
                else -> LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize()) {
                    // Item keys come from each ChatPhoto's id in displayedPhotos, so a cell's
                    // state stays with its photo when other photos are filtered out or deleted.
                    val photoKey = ItemKeyLookup({ (it as ChatPhoto).id }, displayedPhotos)
                    items(
                        count = displayedPhotos.size,
                        key = { index -> photoKey(index)!! },
                        span = ItemSpanLookup({ _, _ -> GridItemSpan(1) }, displayedPhotos),
                        contentType = ItemContentTypeLookup(NullItemKey, displayedPhotos),
                    ) { index ->
                        val photo = displayedPhotos[index]
                        val isSelected = photo.id in selectedIds.value
                        val isVideo = photo.attachment_type == "video"
                        // Each cell is a square with a 1 dp gap and a faint muted fill behind the
                        // image. A tap goes to PhotoTapAction with the current selection flag, and
                        // a long press goes to SelectPhotoAction.
                        Box(
                            Modifier.padding(1.dp).aspectRatio(1f).background(muted.copy(alpha = 0.2f))
                                .combinedClickable(
                                    onClick = PhotoTapAction(isSelected, photo, this, selectionMode, selectedIds, context, fullScreenUrl),
                                    onLongClick = SelectPhotoAction(photo, selectionMode, selectedIds)
                                )
                        ) {
                            // The thumbnail URL is used when present, with the full attachment URL
                            // as fallback. The label counts from 1 in displayedPhotos order, so a
                            // photo's number depends on the view: the second photo of the normal
                            // album becomes 사진 1 once it is moved into the secret album.
                            AsyncImage(
                                model = photo.attachment_thumb_url ?: photo.attachment_url,
                                contentDescription = "${if (isVideo) "동영상" else "사진"} ${index + 1}",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                            // A play mark is drawn over any photo whose attachment_type is the
                            // string video.
                            if (isVideo) Text("▶", color = Color.White, fontSize = 22.sp, modifier = Modifier.align(Alignment.Center))
                            // Drawn last, so the translucent black overlay and the check mark
                            // cover both the image and the play mark.
                            if (isSelected) Box(
                                Modifier.fillMaxSize().background(Color(0x66000000)),
                                contentAlignment = Alignment.TopEnd
                            ) { Text("✓", color = Color.White, fontSize = 20.sp, modifier = Modifier.padding(6.dp)) }
                        }
                    }
                }
            }
        }
    }

    // 삭제 확인 (서버에서는 내가 보낸 사진만 삭제된다)
    if (confirmDelete.value) {
        // Confirm closes the dialog before deletion starts and leaves selection mode only through
        // the callback given to deletePhotos. Cancelling or dismissing keeps the selection.
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("사진 삭제") },
            text = { Text("선택한 ${selectedIds.value.size}개를 삭제할까요? 내가 보낸 사진만 삭제할 수 있어요.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    vm.deletePhotos(selectedIds.value) { exitSelection(selectionMode, selectedIds) }
                }) { Text("삭제") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("취소") } }
        )
    }

    // 비밀번호 입력 → 맞으면 비밀 앨범을 연다.
    if (showEnterPasswordDialog.value) {
        // A wrong password sets the error text and keeps the dialog open; the right one closes the
        // dialog and switches to the secret view.
        PasswordDialog(
            title = "비밀번호 입력",
            label = "비밀번호",
            confirmText = "열기",
            error = passwordError.value,
            onDismiss = { showEnterPasswordDialog.value = false },
            onConfirm = { password ->
                if (secretStore.verifyPassword(peerId, password)) {
                    showEnterPasswordDialog.value = false
                    // The ids are read again here because photos may have been moved into the
                    // secret set since the screen first read them.
                    secretIds.value = secretStore.secretIds(peerId)
                    showingSecret.value = true
                } else {
                    passwordError.value = "비밀번호가 틀렸어요"
                }
            }
        )
    }

    // 처음이면 비밀번호를 정하고 비밀 앨범을 연다.
    if (showSetPasswordDialog.value) {
        // Any non-blank text that is confirmed becomes the peer's password at once, with no second
        // entry to compare it against.
        PasswordDialog(
            title = "비밀 앨범 비밀번호 설정",
            label = "새 비밀번호",
            confirmText = "설정",
            error = passwordError.value,
            onDismiss = { showSetPasswordDialog.value = false },
            onConfirm = { password ->
                secretStore.setPassword(peerId, password)
                showSetPasswordDialog.value = false
                secretIds.value = secretStore.secretIds(peerId)
                showingSecret.value = true
            }
        )
    }

    // 전체 화면 사진 (탭하거나 닫기로 닫는다)
    fullScreenUrl.value?.let { url ->
        Dialog(
            onDismissRequest = { fullScreenUrl.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // The black backdrop takes taps anywhere, so tapping the photo also closes the viewer.
            // usePlatformDefaultWidth false lets the dialog span the full screen width.
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { fullScreenUrl.value = null }) {
                AsyncImage(
                    model = url,
                    contentDescription = "전체 화면 사진",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
                TextButton(onClick = { fullScreenUrl.value = null }, modifier = Modifier.align(Alignment.TopEnd)) {
                    Text("닫기", color = Color.White)
                }
            }
        }
    }
}

/** 비밀번호 한 칸짜리 대화상자. The confirm button stays disabled while the field is blank. */
@Composable
private fun PasswordDialog(
    title: String,
    label: String,
    confirmText: String,
    error: String?,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Local to the dialog, so it is discarded when the caller stops showing the dialog, and the
    // next opening starts empty.
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(label) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                // The error comes from the caller and is shown under the field; this dialog never
                // clears it.
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(password) }, enabled = password.isNotBlank()) { Text(confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소") } }
    )
}
