/*
 * Layers a full-screen Box: first WeatherBackground, sized to the box from the weather and the
 * fallback gradient, then the caller's content in BoxScope, then a white 계속하기 text button at the
 * bottom centre that calls onContinue.
 */
package org.d32.sag.ui.morning

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.d32.sag.ui.common.WeatherBackground
import org.d32.sag.ui.common.WeatherInfo

/**
 * 시작 화면 공통 틀 — 날씨 배경 위에 [content] 를 올리고, 아래의 "계속하기" 로 다음 화면으로 간다.
 * 날씨가 없으면 [gradient] 배경만 그린다.
 */
@Composable
fun StartupScaffold(
    gradient: Brush,
    weather: WeatherInfo?,
    onContinue: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        WeatherBackground(weather, gradient, Modifier.matchParentSize())
        // Drawn after the background and before the button, so content covers the background and
        // the button stays above the content.
        content()
        // navigationBarsPadding keeps the button clear of the system navigation bar before the
        // extra 24 dp.
        TextButton(
            onClick = onContinue,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
        ) {
            Text("계속하기", color = Color.White, fontSize = 16.sp)
        }
    }
}
