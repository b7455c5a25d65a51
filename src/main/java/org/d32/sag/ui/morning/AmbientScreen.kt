/*
 * Shows the day's poem centred over a dark vertical gradient, with a weather badge in the
 * top-right corner. The gradient, weather state and continue callback are handed to
 * StartupScaffold, which wraps this content.
 */
package org.d32.sag.ui.morning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.d32.sag.ui.common.WeatherBadge
import org.d32.sag.ui.common.rememberWeather

/**
 * Panel │ Ambient — the love poem of the day.
 */
@Composable
fun AmbientScreen(onContinue: () -> Unit) {
    // Because of remember, todaysLovePoem runs once when the screen enters composition, not on
    // every recomposition.
    val poem = remember { todaysLovePoem() }
    val weather = rememberWeather()

    val defaultGradient = Brush.verticalGradient(
        colors = listOf(
            Color(0xFF15132B), // night blue
            Color(0xFF2B1F4A), // twilight purple
            Color(0xFF1B1633),
        ),
    )

    StartupScaffold(defaultGradient, weather, onContinue) {
        // TopEnd pins the badge to the top-right corner, using the align that the scaffold's
        // content scope provides.
        WeatherBadge(weather, Modifier.align(Alignment.TopEnd).padding(16.dp))

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each poem line gets its own centred Text. If the list is empty, only the title
            // shows.
            poem.lines.forEach { line ->
                Text(
                    text = line,
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 20.sp,
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center,
                    lineHeight = 32.sp,
                )
            }
            Spacer(Modifier.height(16.dp))
            // The title is dimmer and smaller than the poem and framed by dashes, so "Dawn" shows
            // as "- Dawn -".
            Text(
                text = "- ${poem.title} -",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 13.sp,
            )
        }
    }
}
