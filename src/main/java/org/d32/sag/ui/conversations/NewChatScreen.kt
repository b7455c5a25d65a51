/*
 * Lists the users the view model loads as tappable rows of name and email. A tap hands that user's
 * id and name to onOpenChat, and the caller decides where that leads.
 */
package org.d32.sag.ui.conversations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import org.d32.sag.di.AppContainer
import org.d32.sag.di.rememberViewModel

/**
 * The user directory; a tap opens the chat with that user.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatScreen(
    container: AppContainer,
    onOpenChat: (otherUserId: Int, otherUserName: String) -> Unit,
) {
    // rememberViewModel builds the view model from the container's message repository.
    val vm = rememberViewModel { NewChatViewModel(container.messageRepository) }

    // Keyed on Unit, so the load runs once when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("새 채팅") }) }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Rows are keyed by user id, so after a reload each row's state stays with the same
            // user.
            items(vm.users, key = { it.id }) { user ->
                ListItem(
                    headlineContent = { Text(user.name) },
                    supportingContent = { Text(user.email) },
                    modifier = Modifier.clickable { onOpenChat(user.id, user.name) },
                )
            }
        }
    }
}
