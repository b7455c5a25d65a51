/*
 * Shows the posts of one peer's board as a list, loads them on first show and again on every
 * resume, and gives each row a menu of actions. The view model built here holds posts, isLoading
 * and errorMessage, which the layout reads directly, so any change to them redraws the screen;
 * deletes go back through the same view model. One remembered nullable post id decides which row's
 * menu is open. Every colour comes from the fixed chat palette when the dark chat setting is on,
 * otherwise from the Material color scheme.
 */
package org.d32.sag.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import org.d32.sag.di.AppContainer
import org.d32.sag.ui.common.ThemedStatusBar
import org.d32.sag.ui.theme.ChatAccent
import org.d32.sag.ui.theme.ChatBg
import org.d32.sag.ui.theme.ChatMuted
import org.d32.sag.ui.theme.ChatOnBg
import org.d32.sag.ui.theme.ChatSurface

/**
 * Keeps the first ten characters and turns dashes into dots, so a value shaped like
 * YYYY-MM-DDThh:mm:ss becomes YYYY.MM.DD; shorter input is kept whole with only its dashes
 * replaced, and an empty string stays empty.
 */
fun formatBoardDate(raw: String): String =
    raw.take(10).replace('-', '.')

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatBoardScreen(
    container: AppContainer,
    peerId: Int,
    peerName: String,
    onBack: () -> Unit,
    onOpenPost: (Int) -> Unit,
    onWritePost: () -> Unit,
) {
    // viewModel() creates the instance through this factory only when none exists yet in the
    // current ViewModelStoreOwner, so a later recomposition with another peerId does not rebuild
    // it.
    val vm: ChatBoardViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        // The cast is unchecked because create is generic in T, while this factory always returns
        // a ChatBoardViewModel.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChatBoardViewModel(container.chatBoardRepository, peerId) as T
    })
    // This id is compared with each post's author_id to choose which items that post's menu
    // offers.
    val myUserId = container.tokenStore.userId
    // Holds the id of the post whose menu is open, or null when every menu is closed; because it
    // is a single value, opening one menu closes any other.
    val menuForPostId = remember { mutableStateOf<Int?>(null) }
    // remember reads the setting only on first composition, so a change to darkChatTheme shows
    // only after this screen leaves composition and comes back.
    val darkTheme = remember { container.appSettings.darkChatTheme }
    ThemedStatusBar(darkTheme)
    // Every element below takes its colours from these five values, so a new element should use
    // them to follow the theme switch.
    val bg = if (darkTheme) ChatBg else MaterialTheme.colorScheme.background
    val onBg = if (darkTheme) ChatOnBg else MaterialTheme.colorScheme.onBackground
    val muted = if (darkTheme) ChatMuted else MaterialTheme.colorScheme.outline
    val rowBg = if (darkTheme) ChatSurface else MaterialTheme.colorScheme.surface
    val accent = if (darkTheme) ChatAccent else MaterialTheme.colorScheme.primary

    // Keyed on Unit, this runs once when the screen enters composition; the resume observer below
    // also calls load, since adding it to an already resumed lifecycle delivers ON_RESUME.
    LaunchedEffect(Unit) { vm.load() }
    // A failed load or delete is told once in a snackbar.
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect restarts whenever the message value changes and cancels any snackbar still
    // showing; setting the same text again leaves the key equal, so it is not shown a second time.
    LaunchedEffect(vm.errorMessage) {
        vm.errorMessage?.let { snackbarHostState.showSnackbar(it) }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer; onDispose removes it
    // when the screen leaves composition, so load is not called after that.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.load()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Both content branches apply the Scaffold padding so nothing is drawn under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(peerName, color = onBg, fontWeight = FontWeight.Medium) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "뒤로",
                            tint = onBg,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg),
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onWritePost, containerColor = accent, contentColor = if (darkTheme) ChatOnBg else MaterialTheme.colorScheme.onPrimary) {
                Icon(
                    Icons.Default.Edit,
                    contentDescription = "새 글 쓰기",
                    modifier = Modifier.size(26.dp),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = bg,
    ) { padding ->
        when {
            // The empty message appears only when there are no posts and nothing is loading.
            // During the first load the list is empty but this branch is skipped, so the message
            // does not flash before data arrives. A failed load shows its error instead.
            vm.posts.isEmpty() && !vm.isLoading -> Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                // If the last load failed and the list is empty, the error text takes the place of
                // the empty hint, in addition to the snackbar.
                Text(vm.errorMessage ?: "아직 글이 없습니다. + 버튼으로 글을 남겨보세요.", color = muted)
            }
            else -> LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // Using the post id as the key keeps each row's state with its post when the list
                // changes, for example after a delete removes one row.
                items(vm.posts, key = { it.id }) { post ->
            val isAuthor = myUserId == post.author_id
                        // clickable comes before padding, so the whole padded row, not just its
                        // text, opens the post.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .background(rowBg)
                                .clickable { onOpenPost(post.id) }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                    ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // weight(1f) gives the author name all leftover width and pushes
                                // the date and menu button to the right edge; a null author name
                                // shows as empty.
                                Text(
                                    post.author_name ?: "",
                                    color = muted,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    modifier = Modifier.weight(1f),
                                )
                                Text(
                                    formatBoardDate(post.created_at),
                                    color = muted,
                                    fontSize = 12.sp,
                                )
                                // Wrapping the button and the menu in one Column anchors the
                                // DropdownMenu to the button's position.
                                Column {
                            IconButton(
                                        onClick = {
                                            menuForPostId.value = post.id
                                        },
                                        modifier = Modifier.size(28.dp),
                                    ) {
                                        Icon(
                                            Icons.Default.MoreVert,
                                            contentDescription = "글 메뉴",
                                            tint = muted,
                                            modifier = Modifier.size(18.dp),
                                        )
                                    }
                                    // expanded compares the open id with this row's id, so only
                                    // the matching row shows its menu; a tap outside the menu sets
                                    // the id back to null.
                                    DropdownMenu(
                                        expanded = menuForPostId.value == post.id,
                                        onDismissRequest = { menuForPostId.value = null },
                                        containerColor = bg,
                                    ) {
                                        // The menu offers delete only on the user's own posts,
                                        // matched by comparing the stored user id with author_id.
                                        // Other posts show report and block.
                                        if (isAuthor) {
                                            // The menu is closed before deletePost is called, so
                                            // no open menu is left behind once the row goes away.
                                            DropdownMenuItem(
                                                text = { Text("삭제", color = onBg) },
                                                onClick = {
                                                    menuForPostId.value = null
                                                    vm.deletePost(post.id)
                                                },
                                            )
                                        } else {
                                            DropdownMenuItem(
                                                text = { Text("신고", color = onBg) },
                                                onClick = {
                                                    menuForPostId.value = null
                                                },
                                            )
                                            DropdownMenuItem(
                                                text = { Text("차단", color = onBg) },
                                                onClick = {
                                                    menuForPostId.value = null
                                                },
                                            )
                                        }
                                    }
                                }
                            }
                            // isNotBlank skips titles that are empty or only whitespace, so those
                            // rows show just the author line and the body preview.
                            if (post.title.isNotBlank()) {
                                Text(
                                    post.title,
                                    color = onBg,
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 16.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // The body is the preview. Newlines become spaces so the single line
                            // shows text from several lines.
                            Text(
                                (post.body ?: "").replace('\n', ' '),
                                color = muted,
                                fontSize = 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                    )
                }
                }
        }
        }
    }
}
