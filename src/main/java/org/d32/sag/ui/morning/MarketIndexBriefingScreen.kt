/*
 * Shows a briefing page for one market index. It loads a quote through the caller's quoteLoader
 * and news headlines for newsQuery in two independent effects, then renders both over
 * StartupScaffold with the weather badge in the top-right corner. The quote area shows a spinner
 * and then either the formatted quote or a failure message. The news list stays empty until
 * headlines arrive. The caller supplies the title, colours and loader, so the same screen can
 * serve different indices.
 */
package org.d32.sag.ui.morning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.d32.sag.data.api.MarketIndexData
import org.d32.sag.data.api.NewsClient
import org.d32.sag.data.api.NewsHeadline
import org.d32.sag.ui.common.WeatherBadge
import org.d32.sag.ui.common.rememberWeather

/**
 * 지수 브리핑 공통 화면 — [quoteLoader] 로 받은 지수 한 건과 [newsQuery] 뉴스 헤드라인.
 * 전일 대비 상승은 [positiveColor], 하락은 [negativeColor].
 */
@Composable
fun MarketIndexBriefingScreen(
    title: String,
    gradient: Brush,
    newsQuery: String,
    positiveColor: Color,
    negativeColor: Color,
    onContinue: () -> Unit,
    quoteLoader: suspend () -> MarketIndexData?,
) {
    // Weather starts from the shared cache when it holds a value, so the badge and background can
    // appear without waiting for a fetch.
    val weather = rememberWeather()
    var quote by remember { mutableStateOf<MarketIndexData?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    var news by remember { mutableStateOf<List<NewsHeadline>>(emptyList()) }

    // A thrown error and a null quote both end in the failure message.
    LaunchedEffect(Unit) {
        // Only the first outcome counts: this function never resets quote or loadFailed, so
        // nothing is retried while the screen stays composed.
        runCatching { quoteLoader() }
            .onSuccess { if (it != null) quote = it else loadFailed = true }
            .onFailure { loadFailed = true }
    }
    // A news failure is swallowed by runCatching and leaves news empty, so NewsHeadlineList shows
    // only its heading.
    LaunchedEffect(Unit) { runCatching { news = NewsClient.topHeadlines(newsQuery) } }

    StartupScaffold(gradient, weather, onContinue) {
        WeatherBadge(weather, Modifier.align(Alignment.TopEnd).padding(16.dp))
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium.copy(fontSize = 26.sp),
            )
            Spacer(Modifier.height(16.dp))

            val q = quote
            when {
                q != null -> {
                    // Matches on the enum name as a string. RISING or UPPER_LIMIT gives ▲ in
                    // positiveColor, FALLING or LOWER_LIMIT gives ▼ in negativeColor, and any
                    // other value gives a white dash.
                    val (arrow, changeColor) = when (q.compareToPreviousPrice.name) {
                        "RISING", "UPPER_LIMIT" -> "▲" to positiveColor
                        "FALLING", "LOWER_LIMIT" -> "▼" to negativeColor
                        else -> "-" to Color.White
                    }
                    // A close that parses as a number gets thousands separators and two decimals
                    // under the default locale, so "2650.3" shows as 2,650.30. Text that is not a
                    // number is shown as received.
                    Text(
                        q.closePriceRaw.toDoubleOrNull()?.let { "%,.2f".format(it) } ?: q.closePriceRaw,
                        color = Color.White,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The leading minus is dropped because the arrow already gives the direction.
                    // For example, -12.5 with a ratio of -0.47 reads ▼ 12.5 (-0.47%), since the
                    // ratio is printed as received.
                    Text(
                        "$arrow ${q.compareToPreviousClosePriceRaw.removePrefix("-")} (${q.fluctuationsRatioRaw}%)",
                        color = changeColor,
                        fontSize = 18.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (q.marketStatus == "OPEN") "장 중" else "장 마감",
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = 13.sp,
                    )
                }

                loadFailed -> Text(
                    "지수 정보를 불러오지 못했습니다",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 18.sp,
                )

                else -> CircularProgressIndicator(color = Color.White)
            }

            Spacer(Modifier.height(28.dp))
            NewsHeadlineList("관련 뉴스", news)
        }
    }
}
