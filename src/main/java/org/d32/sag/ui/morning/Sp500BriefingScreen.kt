/*
 * Sets up the shared market-index briefing with this screen's title, green gradient, news query,
 * colors for rises and falls, and a loader that fetches the ".INX" quote.
 */
package org.d32.sag.ui.morning

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import org.d32.sag.data.api.MarketIndexClient

@Composable
fun Sp500BriefingScreen(onContinue: () -> Unit) {
    val gradient = Brush.verticalGradient(
        listOf(
            Color(0xFF0B2A1F),
            Color(0xFF14532D),
            Color(0xFF22C55E),
        )
    )
    MarketIndexBriefingScreen(
        title = "S&P 500 브리핑",
        gradient = gradient,
        newsQuery = "S&P500 뉴욕증시",
        positiveColor = Color(0xFF34D399),
        negativeColor = Color(0xFFFF5A5A),
        onContinue = onContinue,
        quoteLoader = {
            MarketIndexClient.api.worldIndex(".INX").body()?.datas?.firstOrNull()
        },
    )
}
