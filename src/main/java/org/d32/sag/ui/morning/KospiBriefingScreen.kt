package org.d32.sag.ui.morning

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import org.d32.sag.data.api.MarketIndexClient

@Composable
fun KospiBriefingScreen(onContinue: () -> Unit) {
    // KOSPI 가 장 중(marketStatus OPEN)이 아니면 휴장으로 보고 넷플릭스 TOP 10 을 대신 보여준다.
    var marketClosed by remember { mutableStateOf(false) }
    // marketClosed is remembered state, so setting it from quoteLoader recomposes this function
    // into the other branch. MarketIndexBriefingScreen then leaves composition, and its own state
    // goes with it.
    if (marketClosed) {
        NetflixTop10BriefingScreen(onContinue)
    } else {
        // The three colour stops run from dark navy at the top to bright blue at the bottom.
        val gradient = Brush.verticalGradient(
            listOf(
                Color(0xFF0B1A3A),
                Color(0xFF1E3A8A),
                Color(0xFF3B82F6),
            )
        )
        // 국내 관례대로 상승은 빨강, 하락은 파랑.
        MarketIndexBriefingScreen(
            title = "코스피 브리핑",
            gradient = gradient,
            newsQuery = "코스피 증시",
            positiveColor = Color(0xFFFF5A5A),
            negativeColor = Color(0xFF5C8DFF),
            onContinue = onContinue,
            quoteLoader = {
                MarketIndexClient.api.kospi().body()?.datas?.firstOrNull()?.also {
                    // The quote is still returned after the flag is set, so the loader reports
                    // success even for a closed market.
                    if (it.marketStatus != "OPEN") marketClosed = true
                }
            },
        )
    }
}
