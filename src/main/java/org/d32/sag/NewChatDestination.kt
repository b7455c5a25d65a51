/*
 * Shows the new-chat picker and, once a user is chosen, opens that chat with the name URI-encoded
 * into the route.
 */
package org.d32.sag

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.d32.sag.di.AppContainer
import org.d32.sag.ui.conversations.NewChatScreen

class NewChatDestination(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        NewChatScreen(container, { otherUserId, otherUserName ->
            navController.navigate("chat/$otherUserId/${Uri.encode(otherUserName)}") {
                // Without inclusive, the conversations entry is kept and only this picker is
                // popped, so Back from the chat returns to the list.
                popUpTo("conversations")
            }
        })
    }
}
