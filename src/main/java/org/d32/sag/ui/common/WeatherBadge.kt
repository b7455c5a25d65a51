/*
 * Draws the current weather as a rounded pill with the emoji, the rounded Celsius temperature and
 * the label, in white text on translucent black, and draws nothing when no weather is known.
 */
package org.d32.sag.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 날씨 뱃지 — 이모지 + 기온 + 라벨. 날씨를 모르면 아무것도 그리지 않는다. */
@Composable
fun WeatherBadge(weather: WeatherInfo?, modifier: Modifier = Modifier) {
    // Returning early leaves no empty pill behind while the weather is still loading or after its
    // fetch failed.
    if (weather == null) return
    Row(
        modifier
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.25f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(weather.emoji, fontSize = 16.sp)
        Spacer(Modifier.width(6.dp))
        Text("${weather.tempC}°C ${weather.label}", color = Color.White, fontSize = 14.sp)
    }
}
