/*
 * Shows one chat board post chosen by the integer postId route argument, and passes back and edit
 * navigation to ChatBoardDetailScreen.
 */
package org.d32.sag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.d32.sag.di.AppContainer
import org.d32.sag.ui.board.ChatBoardDetailScreen

class ChatBoardDetailRoute(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Without an arguments bundle, nothing is drawn for this entry.
        val args = backStackEntry.arguments ?: return
        val postId = args.getInt("postId")

        val onBack: () -> Unit = remember(navController) { {
            navController.popBackStack()
        } }
        // Keyed on postId as well as navController, so the remembered lambda is rebuilt for a new
        // post and targets it; postId 7 navigates to chatBoardEdit/7.
        val onNavigateToEdit: () -> Unit = remember(navController, postId) { {
            navController.navigate("chatBoardEdit/$postId")
        } }

        ChatBoardDetailScreen(container, postId, onBack, onNavigateToEdit)
    }
}
