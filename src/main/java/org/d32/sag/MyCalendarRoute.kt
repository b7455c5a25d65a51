/*
 * Shows the user's own calendar with a back action that pops the navigation stack.
 */
package org.d32.sag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.d32.sag.di.AppContainer
import org.d32.sag.ui.calendar.MyCalendarScreen

class MyCalendarRoute(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The callback is remembered per navController, so recompositions pass the same lambda
        // instance to the screen.
        MyCalendarScreen(container, onBack = remember(navController) { { navController.popBackStack() } })
    }
}
