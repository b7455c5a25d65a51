/*
 * Shows a hidden rabbit that hops above the moon after five quick taps on a transparent square box
 * covering the moon's bounds. Tap counting lives in remembered state, and the fifth tap bumps an
 * event counter. That restarts a LaunchedEffect that drives an Animatable from 0 to 1 over 2.6
 * seconds. While it runs, the rabbit's lift and fade follow a sine arc of that progress.
 */
package org.d32.sag.ui.common

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin

/**
 * 달 속 토끼 — 다섯 번 탭하면 통통 뛰어오른다.
 * 히트 영역은 달 전체 원과 일치한다.
 */
@Composable
fun MoonRabbit(centerX: Dp, centerY: Dp, radius: Dp) {
    var taps by remember { mutableIntStateOf(0) }
    var lastTap by remember { mutableLongStateOf(0L) }
    var event by remember { mutableIntStateOf(0) }
    val hop = remember { Animatable(1f) }   // 1 = 정지
    LaunchedEffect(event) {
        // The starting value 0 still launches the effect on first composition, so this guard stops
        // a hop on screen entry.
        if (event <= 0) return@LaunchedEffect
        hop.snapTo(0f)
        hop.animateTo(1f, tween(2600, easing = LinearEasing))
    }
    if (hop.value < 1f) {
        // sin(progress·π) goes 0→1→0; at progress 0.5, t = 1, giving the full 28dp lift, and alpha
        // is already 1 once t reaches 1/3.
        val t = sin(hop.value * PI).toFloat()
        Text(
            "🐇",
            modifier = Modifier
                .offset(x = centerX - 25.dp, y = centerY - radius - 12.dp - 28.dp * t)
                .graphicsLayer { alpha = (3f * t).coerceIn(0f, 1f) },
            fontSize = 42.sp
        )
    }
    Box(
        Modifier
            .offset(x = centerX - radius, y = centerY - radius)
            .size(radius * 2)
            .semantics { contentDescription = "달" }
            .clickable {
                val now = SystemClock.elapsedRealtime()
                // A gap over 1.8 seconds since the previous tap restarts the count at 1.
                taps = if (now - lastTap > 1800L) 1 else taps + 1
                lastTap = now
                if (taps >= 5) {
                    taps = 0
                    event++
                }
            }
    )
}
