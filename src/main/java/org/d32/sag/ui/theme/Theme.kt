/*
 * Picks the app's Material color scheme from the dark-mode flag and the dynamic-color switch, then
 * wraps the content in MaterialTheme with that scheme and the shared Typography; chat palette
 * colors are not set here.
 */
package org.d32.sag.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val LightColors = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40
)

private val DarkColors = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80
)

@Composable
fun SagMessengerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // dynamicColor 기본값은 false.
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Dynamic color needs Android 12 (VERSION_CODES.S) or later; on older devices, or when
    // dynamicColor is false, the fixed purple schemes are used instead.
    val colorScheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalContext.current
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        if (darkTheme) DarkColors else LightColors
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
