/*
 * Shows one board post with its body, like and dislike counts, view count and comment list, and
 * lets the viewer post comments, delete their own comments and edit or delete their own post. The
 * screen gets its ChatBoardDetailViewModel through an inline factory tied to the repository and
 * postId. It calls load on first composition and again on each ON_RESUME, then draws whatever
 * post, comment, reaction, loading and error state the model exposes. Local remembered state holds
 * only the comment draft and which delete dialog is open, and confirming a dialog hands the work
 * to the model. Ownership is decided by comparing author ids with tokenStore.userId.
 */
package org.d32.sag.ui.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import org.d32.sag.di.AppContainer
import org.d32.sag.domain.model.ChatBoardComment
import org.d32.sag.ui.common.ThemedStatusBar
import org.d32.sag.ui.theme.ChatAccent
import org.d32.sag.ui.theme.ChatBg
import org.d32.sag.ui.theme.ChatMuted
import org.d32.sag.ui.theme.ChatOnBg
import org.d32.sag.ui.theme.ChatSurface

/**
 * Keeps at most the first 16 characters of the raw timestamp and turns every '-' into '.'. A
 * 19-character value loses its last three characters, while a string shorter than 16 is only
 * re-dotted. If any exception is thrown, the raw text comes back unchanged.
 */
fun formatCommentDate(raw: String): String = try {
    if (raw.length >= 16) raw.substring(0, 16).replace('-', '.') else raw.replace('-', '.')
} catch (e: Exception) { raw }

/**
 * Builds the whole detail screen, with a top bar, a comment input bar, a scrolling body and two
 * confirmation dialogs. Navigation is left to the caller through onBack and onEdit.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatBoardDetailScreen(
    container: AppContainer,
    postId: Int,
    onBack: () -> Unit,
    onEdit: () -> Unit
) {
    // viewModel() returns the instance already stored for this owner when there is one, so the
    // factory only runs when none exists yet. The unchecked cast assumes the requested class is
    // ChatBoardDetailViewModel.
    val vm: ChatBoardDetailViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChatBoardDetailViewModel(container.chatBoardRepository, postId) as T
    })
    // This id decides whether the edit and delete actions appear on the post and whether the
    // delete button appears on each comment.
    val myUserId = container.tokenStore.userId
    // When true, the post-delete confirmation dialog is drawn at the end of this function.
    var confirmDeletePost by remember { mutableStateOf(false) }
    // Holds the id of the comment awaiting delete confirmation. Null means no comment dialog is
    // shown.
    var commentToDelete by remember { mutableStateOf<Int?>(null) }
    // The unsent comment draft lives only in this composition, not in the view model.
    var commentText by remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current

    // 테마 색상
    val darkTheme = remember { container.appSettings.darkChatTheme }
    // darkTheme is remembered, so the setting is read once when the screen enters composition and
    // later changes apply only after it is recreated. All five colors below derive from this one
    // flag.
    ThemedStatusBar(darkTheme)
    val bg = if (darkTheme) ChatBg else MaterialTheme.colorScheme.background
    val onBg = if (darkTheme) ChatOnBg else MaterialTheme.colorScheme.onBackground
    val muted = if (darkTheme) ChatMuted else MaterialTheme.colorScheme.outline
    val surface = if (darkTheme) ChatSurface else MaterialTheme.colorScheme.surface
    val accent = if (darkTheme) ChatAccent else MaterialTheme.colorScheme.primary

    // Keyed on Unit, this runs once per entry into composition rather than on every recomposition.
    LaunchedEffect(Unit) { vm.load() }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Reloading on each resume picks up changes made elsewhere, such as edits from the screen
    // opened by onEdit, once the user returns here.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.load()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps resume events from reaching the view model after
        // this screen leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "뒤로", tint = onBg)
                    }
                },
                actions = {
                    if (vm.post?.author_id == myUserId) {
                        // Only the author of the post sees the edit and delete actions.
                        IconButton(onClick = onEdit) {
                            Icon(Icons.Default.Edit, contentDescription = "수정", tint = onBg)
                        }
                        // Delete does not act at once. It only raises the confirmation dialog.
                        IconButton(onClick = { confirmDeletePost = true }) {
                            Icon(Icons.Default.Delete, contentDescription = "삭제", tint = onBg)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = bg
                )
            )
        },
        bottomBar = {
            Surface(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding(),
                color = surface,
                shadowElevation = 4.dp
            ) {
                // Bottom alignment keeps the send button level with the last line while the text
                // field grows up to four lines.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // The field takes all the width left over after the send button through
                    // weight(1f).
                    OutlinedTextField(
                        value = commentText,
                        onValueChange = { commentText = it },
                        placeholder = { Text("댓글을 입력하세요", color = muted) },
                        modifier = Modifier.weight(1f),
                        maxLines = 4,
                        shape = RoundedCornerShape(20.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = onBg,
                            unfocusedTextColor = onBg,
                            focusedBorderColor = accent,
                            unfocusedBorderColor = muted,
                            focusedContainerColor = bg,
                            unfocusedContainerColor = bg,
                            cursorColor = accent
                        )
                    )
                    Spacer(Modifier.width(8.dp))
                    // The button is disabled while a submission is in flight or while the draft is
                    // blank. On click the current text goes to addComment, then the draft is
                    // cleared and focus is dropped to close the keyboard. The draft is emptied
                    // right away, without waiting for the request to finish.
                    IconButton(
                        onClick = {
                            vm.addComment(commentText)
                            commentText = ""
                            focusManager.clearFocus()
                        },
                        enabled = !vm.isSubmittingComment && commentText.isNotBlank()
                    ) {
                        Icon(Icons.Default.Send, contentDescription = "전송", tint = accent)
                    }
                }
            }
        },
        containerColor = bg
    ) { pad ->
        val post = vm.post
        // Branch order matters. A loaded post is shown even if errorMessage is also set. The error
        // shows only when there is no post, and the spinner only when there is neither a post nor
        // an error. If none of these holds, the body stays empty.
        when {
            post != null -> {
                // padding(pad) keeps the list clear of the top bar and the comment bar.
                LazyColumn(modifier = Modifier.fillMaxSize().padding(pad)) {
                    // 게시글 본문
                    item {
                        Column(Modifier.padding(20.dp)) {
                            Text(post.title, color = onBg, style = MaterialTheme.typography.headlineSmall)
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A missing author name shows as empty text rather than hiding the
                                // row.
                                Text(post.author_name ?: "", color = accent, style = MaterialTheme.typography.labelMedium)
                                Spacer(Modifier.width(6.dp))
                                // The post date is formatted with the same helper the comments
                                // use.
                                Text(formatCommentDate(post.created_at), color = muted, style = MaterialTheme.typography.labelSmall)
                            }
                            Spacer(Modifier.height(16.dp))
                            // A null body renders as empty text.
                            Text(post.body ?: "", color = onBg, style = MaterialTheme.typography.bodyLarge)
                        }
                    }

                    // 좋아요 / 싫어요 / 조회수
                    item {
                        // Each reaction button toggles on its current flag: tapping while liked
                        // calls unlike, otherwise like, and dislike works the same way. Each
                        // button is disabled while its own request is loading, which stops
                        // overlapping taps on the same reaction.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 좋아요
                            IconButton(
                                onClick = { if (vm.liked) vm.unlike() else vm.like() },
                                enabled = !vm.likeLoading
                            ) {
                                // A filled icon marks an active reaction and an outlined one an
                                // inactive reaction. The count next to it takes the same highlight
                                // color.
                                Icon(
                                    imageVector = if (vm.liked) Icons.Default.ThumbUp else Icons.Outlined.ThumbUp,
                                    contentDescription = "좋아요",
                                    tint = if (vm.liked) accent else onBg,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                            Text(
                                "${vm.likeCount}",
                                color = if (vm.liked) accent else onBg,
                                style = MaterialTheme.typography.labelMedium
                            )
                            
                            Spacer(Modifier.width(12.dp))
                            
                            // 싫어요
                            IconButton(
                                onClick = { if (vm.disliked) vm.undislike() else vm.dislike() },
                                enabled = !vm.dislikeLoading
                            ) {
                                // The active dislike state uses ErrorRed instead of the accent
                                // color.
                                Icon(
                                    imageVector = if (vm.disliked) Icons.Default.ThumbDown else Icons.Outlined.ThumbDown,
                                    contentDescription = "싫어요",
                                    tint = if (vm.disliked) org.d32.sag.ui.theme.ErrorRed else onBg,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                            Text(
                                "${vm.dislikeCount}",
                                color = if (vm.disliked) org.d32.sag.ui.theme.ErrorRed else onBg,
                                style = MaterialTheme.typography.labelMedium
                            )
                            
                            Spacer(Modifier.width(12.dp))
                            
                            // 조회수
                            Icon(
                                imageVector = Icons.Default.Visibility,
                                contentDescription = "조회수",
                                tint = onBg,
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(Modifier.width(4.dp))
                            // Falls back to 0 if the post is absent or has no view count.
                            Text(
                                "${vm.post?.view_count ?: 0}",
                                color = onBg,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // This divider separates the post and its reactions from the comment
                        // section.
                        HorizontalDivider(color = surface)
                    }

                    // 댓글 목록
                    if (vm.comments.isEmpty()) {
                        // With no comments, a single prompt row is shown in place of the list.
                        item {
                            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                                Text("첫 번째 댓글을 남겨보세요.", color = muted)
                            }
                        }
                    } else {
                        // Keying rows by comment id lets Compose keep each row's state when
                        // comments are added or removed. LazyColumn requires these keys to be
                        // unique, so two comments with the same id would fail.
                        items(vm.comments, key = { it.id }) { comment ->
                            CommentItem(
                                comment = comment,
                                isMyComment = comment.author_id == myUserId,
                                onDelete = { commentToDelete = comment.id },
                                onBg = onBg,
                                muted = muted,
                                accent = accent,
                                dividerColor = surface
                            )
                        }
                    }

                    // 하단 여백
                    item { Spacer(Modifier.height(16.dp)) }
                }
            }

            // The error text is shown only when no post has loaded.
            vm.errorMessage != null -> Column(Modifier.fillMaxSize().padding(pad).padding(20.dp)) {
                Text(vm.errorMessage ?: "", color = muted)
            }
            // The spinner appears only while loading with no post and no error yet.
            vm.isLoading -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accent)
            }
        }
    }

    // The flag is cleared before delete is called, so the dialog closes at once. onBack is handed
    // to the view model, which decides when to navigate away.
    if (confirmDeletePost) {
        AlertDialog(
            onDismissRequest = { confirmDeletePost = false },
            confirmButton = {
                TextButton(onClick = { confirmDeletePost = false; vm.delete(onBack) }) { Text("삭제") }
            },
            dismissButton = { TextButton(onClick = { confirmDeletePost = false }) { Text("취소") } },
            title = { Text("게시글을 삭제하시겠습니까?") },
            text = { Text("삭제된 게시글은 복구할 수 없습니다.") }
        )
    }

    // The id is captured by let, so the confirm action deletes the comment chosen when the dialog
    // opened, even though commentToDelete is reset first.
    commentToDelete?.let { commentId ->
        AlertDialog(
            onDismissRequest = { commentToDelete = null },
            confirmButton = {
                TextButton(onClick = { commentToDelete = null; vm.deleteComment(commentId) }) { Text("삭제") }
            },
            dismissButton = { TextButton(onClick = { commentToDelete = null }) { Text("취소") } },
            title = { Text("댓글을 삭제하시겠습니까?") },
            text = { Text("삭제된 댓글은 복구할 수 없습니다.") }
        )
    }
}

/**
 * Draws one comment row. Colors are passed in from the screen, so the row follows the same theme
 * choice without reading settings itself.
 */
@Composable
private fun CommentItem(
    comment: ChatBoardComment,
    isMyComment: Boolean,
    onDelete: () -> Unit,
    onBg: Color,
    muted: Color,
    accent: Color,
    dividerColor: Color
) {
    // The header row puts the author and date on the left and the optional delete button on the
    // right.
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(comment.author_name ?: "", color = accent, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(6.dp))
                Text(formatCommentDate(comment.created_at), color = muted, style = MaterialTheme.typography.labelSmall)
            }
            // Only the comment's author gets a delete button. Pressing it just records the id
            // through onDelete, and deletion waits for the dialog.
            if (isMyComment) {
                IconButton(
                    onClick = onDelete,
                    modifier = Modifier.size(24.dp)
                ) {
                    Icon(Icons.Default.Close, contentDescription = "댓글 삭제", modifier = Modifier.size(16.dp), tint = muted)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // Unlike the post body, the comment body is used directly with no null fallback.
        Text(comment.body, color = onBg, style = MaterialTheme.typography.bodyMedium)
    }
    // The divider sits outside the padded Column, so it spans the full row width.
    HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
}
