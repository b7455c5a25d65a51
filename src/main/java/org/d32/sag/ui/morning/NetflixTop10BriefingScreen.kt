/*
 * Loads the weekly Netflix top 10 once when the screen enters composition and shows it on a
 * gradient startup scaffold with a weather badge. The fetch writes to either `data` or
 * `loadFailed`, and those two state values pick what the body shows. It shows a spinner while
 * waiting, a failure message, or films and series side by side. `onContinue` and the weather value
 * are only handed on to `StartupScaffold`.
 */
package org.d32.sag.ui.morning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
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
import org.d32.sag.data.api.NetflixClient
import org.d32.sag.data.api.NetflixTitle
import org.d32.sag.data.api.NetflixTop10Response
import org.d32.sag.ui.common.WeatherBadge
import org.d32.sag.ui.common.rememberWeather

@Composable
fun NetflixTop10BriefingScreen(onContinue: () -> Unit) {
    // Stays null until a call returns a non-null body, so both failure paths leave it null.
    var data by remember { mutableStateOf<NetflixTop10Response?>(null) }
    // Set when the call returns a null body or throws.
    var loadFailed by remember { mutableStateOf(false) }
    val weather = rememberWeather()

    // The `Unit` key runs this fetch once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) {
        runCatching {
            val body = NetflixClient.api.top10().body()
            if (body != null) {
                data = body
            } else {
                loadFailed = true
            }
        }.onFailure {
            loadFailed = true
        }
    }

    val gradient = Brush.verticalGradient(
        listOf(Color(0xFF160B23), Color(0xFF3D1140), Color(0xFF9B1029))
    )

    StartupScaffold(gradient, weather, onContinue) {
        WeatherBadge(weather, Modifier.align(Alignment.TopEnd).padding(16.dp))
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "오늘은 증시 휴장일이에요",
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 15.sp
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "넷플릭스 대한민국 주간 TOP 10",
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium.copy(fontSize = 26.sp)
            )
            Spacer(Modifier.height(24.dp))

            // The value is copied to a local because a delegated `var` cannot be smart-cast to
            // non-null.
            val d = data
            // Branch order matters: loaded data wins over `loadFailed`, and the spinner shows only
            // while neither has been set.
            when {
                d != null -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Equal weights split the row width evenly between films and series, less the
                    // 20dp gap.
                    NetflixRankColumn("영화", d.films, Modifier.weight(1f))
                    Spacer(Modifier.width(20.dp))
                    NetflixRankColumn("시리즈", d.tv, Modifier.weight(1f))
                }

                loadFailed -> Text(
                    "순위 정보를 불러오지 못했습니다",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 18.sp
                )

                else -> CircularProgressIndicator(color = Color.White)
            }
        }
    }
}

/**
 * Draws one labelled ranking list, used once for films and once for series.
 */
@Composable
private fun NetflixRankColumn(
    title: String,
    items: List<NetflixTitle>,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            title,
            color = Color.White.copy(alpha = 0.75f),
            fontSize = 13.sp
        )
        // Shows at most the first five entries in list order, fewer if the list is shorter, and
        // only the heading if it is empty. The number shown is the entry's own `rank`, not its
        // position in the list.
        items.take(5).forEach { entry ->
            Text(
                "${entry.rank}. ${entry.title}",
                modifier = Modifier.padding(top = 6.dp),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 13.sp,
                maxLines = 2
            )
        }
    }
}
