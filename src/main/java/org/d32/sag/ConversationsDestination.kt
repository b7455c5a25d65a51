/*
 * Shows the conversations list as a navigation destination and turns each screen callback into a
 * route on the shared controller. The other user's name is URI-encoded so that characters such as
 * a slash stay inside one route segment. For example, "Ann/B" becomes "Ann%2FB".
 */
package org.d32.sag

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.d32.sag.di.AppContainer
import org.d32.sag.ui.conversations.ConversationsScreen

class ConversationsDestination(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ConversationsScreen(
            container,
            onOpenChat = { otherUserId, otherUserName ->
                navController.navigate("chat/$otherUserId/${Uri.encode(otherUserName)}")
            },
            onNewChat = { navController.navigate("newChat") },
            onOpenSettings = { navController.navigate("settings") },
            onOpenMyCalendar = { navController.navigate("myCalendar") },
            onLoggedOut = {
                navController.navigate("login") {
                    // popUpTo(0) with inclusive is the usual way to clear the whole back stack, so
                    // Back after logging out cannot return to signed-in screens.
                    popUpTo(0) { inclusive = true }
                }
            }
        )
    }
}
