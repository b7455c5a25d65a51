/*
 * Opens the post editor for the postId route argument and returns to the previous screen both on
 * back and after posting.
 */
package org.d32.sag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.d32.sag.di.AppContainer
import org.d32.sag.ui.board.ChatBoardWriteScreen

class ChatBoardWriteRoute(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val args = backStackEntry.arguments ?: return
        // Bundle.getInt yields 0 when postId is absent, and that value goes to the screen
        // unchanged as editPostId.
        val postId = args.getInt("postId")
        val onBack: () -> Unit = remember(navController) { {
            navController.popBackStack()
        } }
        // A successful post pops the stack just as back does.
        val onPosted: () -> Unit = remember(navController) { {
            navController.popBackStack()
        } }
        ChatBoardWriteScreen(container, editPostId = postId, onBack = onBack, onPosted = onPosted)
    }
}
