/*
 * Shows the user's conversation list and passes taps out through the navigation callbacks. A
 * ConversationsViewModel built from AppContainer dependencies holds the list and the loading flag.
 * The screen connects the chat socket and loads the list once when it enters composition, and
 * again on every resume. A tap on a row opens that chat, and a long press opens the row's dropdown
 * menu. Choosing leave in that menu stores the conversation for a confirmation dialog, and
 * confirming it calls vm.leave. Colors come from the dark chat palette or the Material scheme,
 * chosen by a setting.
 */
package org.d32.sag.ui.conversations

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import org.d32.sag.domain.model.Conversation
import org.d32.sag.ui.common.ThemedStatusBar
import org.d32.sag.ui.theme.ChatAccent
import org.d32.sag.ui.theme.ChatBg
import org.d32.sag.ui.theme.ChatMuted
import org.d32.sag.ui.theme.ChatOnBg
import org.d32.sag.ui.theme.ChatSurface

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ConversationsScreen(
    container: AppContainer,
    onOpenChat: (conversationId: Int, name: String) -> Unit,
    onNewChat: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenMyCalendar: () -> Unit,
    onLoggedOut: () -> Unit
) {
    // viewModel() calls this factory only when the store has no instance yet, so the repositories
    // and tokenStore.userId are read at first creation and every later recomposition gets the same
    // ViewModel.
    val vm: ConversationsViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The cast is needed because create must return T; the factory always builds a
                // ConversationsViewModel whatever modelClass asks for.
                @Suppress("UNCHECKED_CAST")
                return ConversationsViewModel(
                    container.messageRepository,
                    container.authRepository,
                    container.tokenStore.userId
                ) as T
            }
        }
    )
    // Holds the id of the row whose menu is open, or null when every menu is closed, so at most
    // one row menu shows at a time.
    var menuForConvoId by remember { mutableStateOf<Int?>(null) }
    // Non-null → render the leave-confirmation AlertDialog for that conversation.
    var confirmLeaveConvo by remember { mutableStateOf<Conversation?>(null) }

    // Theme is read once when the screen enters composition.
    val darkTheme = remember { container.appSettings.darkChatTheme }
    // The same flag drives the status bar, so it matches the screen palette.
    ThemedStatusBar(darkTheme)

    // Make sure the socket is up and load the conversations list.
    LaunchedEffect(Unit) {
        // Inside one coroutine the socket connect is started before the load; the Unit key means
        // this runs once per entry into composition, not on each recomposition.
        container.chatSocket.connect()
        vm.load()
    }

    // Refresh on every ON_RESUME: reconnect the socket if needed, then reload the list.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // addObserver replays lifecycle events up to the current state, so an owner that is
        // already resumed delivers ON_RESUME right away, and load can then run here as well as in
        // the LaunchedEffect above.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                container.chatSocket.ensureConnected(true)
                vm.load()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops it from calling vm and the socket after the
        // screen leaves; keying on lifecycleOwner moves the observer to a new owner if the owner
        // changes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // All five colors are picked by the same flag, using the fixed chat constants when it is true
    // and the matching Material scheme roles when it is false.
    val bg = if (darkTheme) ChatBg else MaterialTheme.colorScheme.background
    val onBg = if (darkTheme) ChatOnBg else MaterialTheme.colorScheme.onBackground
    val muted = if (darkTheme) ChatMuted else MaterialTheme.colorScheme.outline
    val rowBg = if (darkTheme) ChatSurface else MaterialTheme.colorScheme.surface
    val accent = if (darkTheme) ChatAccent else MaterialTheme.colorScheme.primary

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "대화",
                        color = onBg,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Normal
                    )
                },
                actions = {
                    IconButton(onClick = onOpenMyCalendar) {
                        androidx.compose.material3.Icon(
                            androidx.compose.material.icons.Icons.Filled.DateRange,
                            contentDescription = "내 캘린더",
                            tint = onBg
                        )
                    }
                    IconButton(onClick = onOpenSettings) {
                        androidx.compose.material3.Icon(
                            androidx.compose.material.icons.Icons.Filled.Settings,
                            contentDescription = "설정",
                            tint = onBg
                        )
                    }
                    IconButton(onClick = { vm.logout(onLoggedOut) }) {
                        // This button hands onLoggedOut to vm.logout rather than navigating
                        // itself, so the navigation is left to the ViewModel.
                        Text("⟳", color = onBg, fontSize = 20.sp)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg)
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onNewChat,
                shape = CircleShape,
                containerColor = accent,
                contentColor = if (darkTheme) ChatOnBg else MaterialTheme.colorScheme.onPrimary
            ) { Text("+", fontSize = 24.sp) }
        },
        containerColor = bg
    ) { padding ->
        when {
            // The empty message needs both conditions: while the first load is running the list is
            // empty but isLoading is true, so an empty LazyColumn shows instead; only a finished
            // load that returns zero items shows the message.
            vm.conversations.isEmpty() && !vm.isLoading -> Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Text("대화가 없습니다. + 버튼으로 새 대화를 시작하세요.", color = muted)
            }

            else -> LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // Long-press opens the row menu; a single tap opens the chat.
                items(
                    vm.conversations,
                    key = { it.id }
                ) { conversation ->
                    val name = conversation.name.orEmpty()
                    // Wrapping the row and its DropdownMenu in one Box anchors the menu to that
                    // row, and the id key on items keeps each row's state with its conversation
                    // when a reload reorders the list.
                    Box {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .combinedClickable(
                                    onClick = { onOpenChat(conversation.id, name) },
                                    onLongClick = { menuForConvoId = conversation.id }
                                )
                                .background(rowBg)
                                .padding(horizontal = 16.dp, vertical = 14.dp)
                        ) {
                            Text(
                                name,
                                color = onBg,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }

                        // Each row compares the shared id with its own, so a long press on
                        // conversation 7 sets 7 and opens only row 7's menu; any dismiss sets it
                        // back to null.
                        DropdownMenu(
                            expanded = menuForConvoId == conversation.id,
                            onDismissRequest = { menuForConvoId = null },
                            containerColor = bg
                        ) {
                            // The click closes the menu first and then stores the whole
                            // Conversation, so the dialog can still show its name after the row
                            // menu is gone.
                            DropdownMenuItem(
                                text = { Text("대화 나가기") },
                                colors = MenuDefaults.itemColors(
                                    textColor = Color(0xFFD32F2F)
                                ),
                                onClick = {
                                    menuForConvoId = null
                                    confirmLeaveConvo = conversation
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // Copying the delegated state into a local val lets the null check smart-cast, and the
    // dialog's lambdas capture this snapshot.
    val target = confirmLeaveConvo
    if (target != null) {
        // Confirming calls vm.leave with the stored id and then clears the state; the dismiss
        // button and an outside dismiss only clear it, which removes the dialog on the next
        // composition.
        AlertDialog(
            onDismissRequest = { confirmLeaveConvo = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.leave(target.id)
                        confirmLeaveConvo = null
                    }
                ) { Text("나가기", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLeaveConvo = null }) { Text("취소") }
            },
            title = { Text("대화 나가시겠어요?") },
            text = {
                Text(
                    "${target.name}님과의 대화를 나가시겠습니까? " +
                    "기존 대화 내용은 모두 삭제되며 복구할 수 없습니다."
                )
            }
        )
    }
}
