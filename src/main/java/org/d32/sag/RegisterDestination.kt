/*
 * Shows the registration screen, whose single callback pops this destination to return to the
 * screen that opened it.
 */
package org.d32.sag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.d32.sag.di.AppContainer
import org.d32.sag.ui.login.RegisterScreen

class RegisterDestination(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Popping instead of navigating forward avoids stacking a second copy of the previous
        // screen.
        RegisterScreen(container, { navController.popBackStack() })
    }
}
