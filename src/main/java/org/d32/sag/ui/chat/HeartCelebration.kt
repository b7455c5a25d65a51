/*
 * Animates a one-shot overlay for each non-null eventId: 28 hearts rise across the screen and four
 * sparkle bursts open. One progress value drives it, which LaunchedEffect animates linearly from 0
 * to 1 over 4.2 seconds. Progress, color and seeds are keyed on eventId, so a new id restarts with
 * a fresh layout. The Canvas lambda reads progress at draw time and draws nothing once it reaches
 * 1.
 */
package org.d32.sag.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun HeartCelebration(
    eventId: Int?,
    modifier: Modifier = Modifier
) {
    if (eventId == null) return
    val progress = remember(eventId) { Animatable(0f) }
    // Heart color depends on the current weekday in Seoul (0 = Sunday)
    val heartColor = remember(eventId) {
        // DayOfWeek.value runs from Monday = 1 to Sunday = 7, so Saturday's 6 lands in else; the
        // color stays fixed for the whole event.
        when (LocalDate.now(ZoneId.of("Asia/Seoul")).dayOfWeek.value % 7) {
            0 -> Color(0xFFFF4141)
            1 -> Color(0xFFFF922B)
            2 -> Color(0xFFFFD43B)
            3 -> Color(0xFF40C96B)
            4 -> Color(0xFF339AF0)
            5 -> Color(0xFF5260C9)
            else -> Color(0xFFB16BEB)
        }
    }
    val seeds = remember(eventId) {
        // Seeding with eventId + index makes each heart repeatable for the same event; its one
        // float sets both its horizontal position and its size.
        List(28) { index -> Random(eventId + index).nextFloat() }
    }
    val heart = remember {
        // The outline is in unit coordinates around the origin and is scaled by heartSize pixels
        // when drawn.
        Path().apply {
            moveTo(0f, 0.85f)
            cubicTo(-1.4f, -0.1f, -0.9f, -1.1f, 0f, -0.45f)
            cubicTo(0.9f, -1.1f, 1.4f, -0.1f, 0f, 0.85f)
            close()
        }
    }

    LaunchedEffect(eventId) {
        progress.animateTo(1f, tween(4_200, easing = LinearEasing))
    }

    val onDraw: DrawScope.() -> Unit = remember(progress, seeds, heart, heartColor) {
        onDraw@{
            val t = progress.value
            if (t >= 1f) return@onDraw
            // Fade stays 1 until t = 0.78, then falls linearly; for example, t = 0.89 gives 0.5.
            val fade = ((1f - t) / 0.22f).coerceIn(0f, 1f)
            // Hearts start in seven staggered groups 0.035 apart; for example, i = 3 starts at t =
            // 0.105, is halfway at t = 0.485, and the last group ends at t = 0.97.
            seeds.forEachIndexed { i, seed ->
                val local = ((t - (i % 7) * 0.035f) / 0.76f).coerceIn(0f, 1f)
                if (local <= 0f || local >= 1f) return@forEachIndexed
                val x = size.width * seed + sin(local * 9f + i) * 28.dp.toPx()
                // y moves from 1.12 to -0.23 of the height, so hearts enter below the bottom and
                // leave above the top, sized 10 to 23 dp.
                val y = size.height * (1.12f - local * 1.35f)
                val heartSize = (10f + 13f * seed).dp.toPx()
                translate(x, y) {
                    withTransform({
                        scale(heartSize, heartSize, Offset.Zero)
                    }) {
                        drawPath(
                            path = heart,
                            color = heartColor,
                            alpha = fade * if (i % 2 == 0) 1f else 0.8f
                        )
                    }
                }
            }

            // Burst b runs from t = 0.12 + 0.16b for 0.28; for example, burst 3 runs from 0.60 to
            // 0.88, centered at 20% width and 48% height.
            repeat(4) { burstIndex ->
                val local = ((t - (0.12f + burstIndex * 0.16f)) / 0.28f)
                if (local <= 0f || local >= 1f) return@repeat
                val center = Offset(
                    x = size.width * (0.2f + (burstIndex % 3) * 0.3f),
                    y = size.height * (0.23f + (burstIndex % 2) * 0.25f)
                )
                val radius = local * 115.dp.toPx()
                val sparkle = Color(if (burstIndex % 2 == 0) 0xFFFFC857 else 0xFFFF85BC)
                // Each ray covers the outer fifth of the radius, the burst is rotated by
                // burstIndex radians, and it sinks quadratically up to 40 dp.
                repeat(22) { ray ->
                    val angle = (Math.PI * 2 * ray / 22.0 + burstIndex).toFloat()
                    val direction = Offset(cos(angle), sin(angle))
                    val drift = Offset(0f, local * local * 40.dp.toPx())
                    drawLine(
                        color = sparkle,
                        start = center + direction * (radius * 0.8f) + drift,
                        end = center + direction * radius + drift,
                        strokeWidth = 2.dp.toPx(),
                        alpha = (1f - local) * fade
                    )
                }
            }
        }
    }

    Canvas(modifier = modifier.fillMaxSize(), onDraw = onDraw)
}
