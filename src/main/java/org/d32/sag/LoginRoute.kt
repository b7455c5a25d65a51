/*
 * Hosts the login screen, sending a successful login to the conversations list and a register
 * request to the register route.
 */
package org.d32.sag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.d32.sag.di.AppContainer
import org.d32.sag.ui.login.LoginScreen

class LoginRoute(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val onLoginSuccess = remember(navController) { {
            // Popping up to login with inclusive set drops the login entry too, so back from
            // conversations does not return to it.
            navController.navigate("conversations") {
                popUpTo("login") {
                    inclusive = true
                }
            }
        } }
        // Register is pushed on top of login, so back from register lands on login again.
        val onNavigateToRegister = remember(navController) { {
            navController.navigate("register")
        } }
        LoginScreen(
            container = container, onLoginSuccess = onLoginSuccess, onNavigateToRegister = onNavigateToRegister
        )
    }
}
