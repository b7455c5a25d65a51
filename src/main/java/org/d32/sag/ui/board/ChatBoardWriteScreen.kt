/*
 * Provides the compose screen for writing a new board post, editing an existing one, or posting to
 * a one-to-one chat with a peer. The screen owns no text state itself: title, body, saving flag,
 * error message and mode flags are all read from and written to ChatBoardWriteViewModel, which is
 * built from the app container's chat board repository plus the optional peer and edit ids. The
 * top bar's action calls the view model's submit with onPosted, and the view model's error message
 * is surfaced through a snackbar. Colours switch between the chat palette and the Material theme
 * based on the stored dark chat setting.
 */
package org.d32.sag.ui.board

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import org.d32.sag.di.AppContainer
import org.d32.sag.ui.common.ThemedStatusBar
import org.d32.sag.ui.theme.ChatBg
import org.d32.sag.ui.theme.ChatMuted
import org.d32.sag.ui.theme.ChatOnBg

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatBoardWriteScreen(
    container: AppContainer,
    peerId: Int? = null,
    editPostId: Int? = null,
    onBack: () -> Unit,
    onPosted: () -> Unit,
) {
    // viewModel() reuses an existing instance for the same ViewModelStoreOwner, so this factory
    // runs only on first creation; a later recomposition with a different peerId or editPostId
    // keeps the first view model's values.
    val vm: ChatBoardWriteViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChatBoardWriteViewModel(container.chatBoardRepository, peerId, editPostId) as T
    })

    // The setting is read once and remembered, so toggling it while this screen stays in
    // composition does not recolour the screen until it is recreated.
    val darkTheme = remember { container.appSettings.darkChatTheme }
    ThemedStatusBar(darkTheme)
    // Each colour is picked by the same flag, so in the dark chat mode all three come from the
    // chat palette and otherwise all three come from the current Material colour scheme.
    val bg = if (darkTheme) ChatBg else MaterialTheme.colorScheme.background
    val onBg = if (darkTheme) ChatOnBg else MaterialTheme.colorScheme.onBackground
    val muted = if (darkTheme) ChatMuted else MaterialTheme.colorScheme.outline

    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the message value, so the snackbar shows again only when the message changes; a
    // null message restarts the effect but shows nothing, and the same text set twice in a row
    // does not show twice.
    LaunchedEffect(vm.errorMessage) {
        vm.errorMessage?.let { snackbarHostState.showSnackbar(it) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when {
                            // Edit mode is checked first, so it wins even when a peerId is also
                            // set; with a peer but no known partner name yet, the generic
                            // one-to-one label is shown instead of the name.
                            vm.isEditMode -> "글 편집"
                            vm.peerId != null -> {
                                val name = vm.chatPartnerName
                                if (name != null) "$name 채팅방" else "1:1채팅"
                            }
                            else -> "새 글"
                        },
                        color = onBg,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The Korean string is the icon's content description for accessibility,
                        // not visible text.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "뒤로", tint = onBg)
                    }
                },
                actions = {
                    val canPost = vm.title.isNotBlank() && vm.body.isNotBlank()
                    TextButton(onClick = { vm.submit(onPosted) }, enabled = canPost && !vm.isSaving) {
                        // While saving, the label is replaced by a small spinner, and the enabled
                        // check above also turns false, so this button cannot start a second
                        // submit until isSaving clears.
                        if (vm.isSaving) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp))
                        } else {
                            Text(
                                if (vm.isEditMode) "저장" else "등록",
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = bg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            // The title field is single-line and drawn in the headline style, with a faint outline
            // when unfocused.
            OutlinedTextField(
                value = vm.title,
                onValueChange = { vm.title = it },
                placeholder = {
                    Text("제목", color = muted, fontSize = 22.sp)
                },
                textStyle = MaterialTheme.typography.headlineSmall.copy(color = onBg),
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = bg,
                    unfocusedContainerColor = bg,
                    cursorColor = onBg,
                    focusedIndicatorColor = muted,
                    unfocusedIndicatorColor = muted.copy(alpha = 0.4f),
                ),
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(4.dp))

            // weight(1f) gives the body all height left in the column after the title, and its
            // transparent indicators make it read as a plain page rather than a boxed field.
            OutlinedTextField(
                value = vm.body,
                onValueChange = { vm.body = it },
                placeholder = {
                    Text("글을 작성해보세요...", color = muted)
                },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = bg,
                    unfocusedContainerColor = bg,
                    cursorColor = onBg,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                textStyle = androidx.compose.ui.text.TextStyle(
                    color = onBg,
                    fontSize = 16.sp,
                    lineHeight = 26.sp,
                ),
            )
        }
    }
}
