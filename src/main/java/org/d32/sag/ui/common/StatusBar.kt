/*
 * Sets the status bar icon colour after every composition, using light icons on dark backgrounds
 * and dark icons otherwise; a view not hosted in an Activity leaves the bar untouched.
 */
package org.d32.sag.ui.common

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/** 테마에 맞춰 상태바 아이콘 색을 바꾼다. */
@Composable
fun ThemedStatusBar(darkBackground: Boolean) {
    val view = LocalView.current
    SideEffect {
        val activity = view.context as? Activity ?: return@SideEffect
        WindowCompat.getInsetsController(activity.window, view).isAppearanceLightStatusBars = !darkBackground
    }
}
