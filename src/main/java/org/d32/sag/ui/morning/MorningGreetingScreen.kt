/*
 * Shows a morning startup screen. It reads the weather state, fetches headlines once in a
 * coroutine, and passes a gradient, the weather and the continue callback to StartupScaffold.
 * Inside the scaffold, a weather badge sits in the top-right corner above a vertically centered
 * column with the greeting and the headline list, which recomposes when the fetched list arrives.
 */
package org.d32.sag.ui.morning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.d32.sag.data.api.NewsClient
import org.d32.sag.data.api.NewsHeadline
import org.d32.sag.ui.common.WeatherBadge
import org.d32.sag.ui.common.rememberWeather

@Composable
fun MorningGreetingScreen(onContinue: () -> Unit) {

    val weather = rememberWeather()
    // The list starts empty, so the headline list first renders with no items and stays empty if
    // the fetch fails.
    var news by remember { mutableStateOf<List<NewsHeadline>>(emptyList()) }
    // The Unit key runs the fetch once each time this screen enters composition. runCatching
    // discards any exception and leaves the list unchanged.
    LaunchedEffect(Unit) { runCatching { news = NewsClient.topHeadlines("날씨") } }

    val gradient = Brush.verticalGradient(
        listOf(
            Color(0xFF3B2F8C),
            Color(0xFF8A4FE8),
            Color(0xFFFFA45C),
        )
    )

    StartupScaffold(gradient = gradient, weather = weather, onContinue = onContinue) {
        // Modifier.align with a two-dimensional Alignment exists only in a box scope, so the
        // scaffold's content lambda provides one.
        WeatherBadge(weather, Modifier.align(Alignment.TopEnd).padding(16.dp))

        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "좋은 아침이에요",
                style = MaterialTheme.typography.headlineMedium.copy(fontSize = 32.sp, lineHeight = 40.sp),
                color = Color.White,
                fontSize = 32.sp,
                lineHeight = 40.sp,
            )
            Spacer(Modifier.height(28.dp))
            NewsHeadlineList("날씨 뉴스", news)
        }
    }
}
