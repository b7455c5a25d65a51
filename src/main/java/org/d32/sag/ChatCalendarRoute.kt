/*
 * Reads a peer's id and name from the route and opens ChatCalendarScreen for that peer, with back
 * popping the stack.
 */
package org.d32.sag

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.d32.sag.di.AppContainer
import org.d32.sag.ui.calendar.ChatCalendarScreen

class ChatCalendarRoute(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val args = backStackEntry.arguments ?: return
        // A missing userId reads as 0 from the bundle.
        val userId = args.getInt("userId")
        // Uri.decode undoes percent-encoding, so a%20b becomes a b; a missing name falls back to
        // the empty string before decoding.
        val userName = Uri.decode(args.getString("userName") ?: "")
        val onBack: () -> Unit = remember(navController) { {
            navController.popBackStack()
        } }
        // The route's user is the peer whose events the screen shows beside mine.
        ChatCalendarScreen(
            container = container,
            peerId = userId,
            peerName = userName,
            onBack = onBack
        )
    }
}
