/*
 * Shows the settings screen with a back action that pops this destination off the controller's
 * stack.
 */
package org.d32.sag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.d32.sag.di.AppContainer
import org.d32.sag.ui.settings.SettingsScreen

class SettingsDestination(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The animation scope and back-stack entry go unused, so the screen receives only the
        // container.
        SettingsScreen(container, onBack = { navController.popBackStack() })
    }
}
