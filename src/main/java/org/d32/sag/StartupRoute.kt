/*
 * Picks one of four startup screens from the variant route argument and, on continue, navigates to
 * the dest route while removing the startup entry from the back stack.
 */
package org.d32.sag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.d32.sag.ui.morning.AmbientScreen
import org.d32.sag.ui.morning.KospiBriefingScreen
import org.d32.sag.ui.morning.MorningGreetingScreen
import org.d32.sag.ui.morning.Sp500BriefingScreen

class StartupRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Missing arguments fall back to the ambient screen and the login route.
        val variantParam = backStackEntry.arguments?.getString("variant") ?: "ambient"
        val destRoute = backStackEntry.arguments?.getString("dest") ?: "login"
        val onContinue = remember(navController, destRoute) { {
            navController.navigate(destRoute) {
                // The pattern string names the startup destination itself, and inclusive removes
                // it, so back from dest cannot reach startup.
                popUpTo("startup/{variant}/{dest}") { inclusive = true }
            }
        } }
        // Any variant text other than the three listed shows AmbientScreen.
        when (variantParam) {
            "kospi" -> KospiBriefingScreen(onContinue)
            "sp500" -> Sp500BriefingScreen(onContinue)
            "morning" -> MorningGreetingScreen(onContinue)
            else -> AmbientScreen(onContinue)
        }
    }
}
