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
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Plays a full-screen "rain of stars" animation whenever [eventId] changes
 * to a non-null value. Draws nothing when [eventId] is null.
 *
 * Each particle falls from a randomly chosen horizontal position, sways horizontally
 * as it descends, and rotates while it leaves a short trailing dash. Particles fade
 * in at the start of their lifetime and out towards its end.
 */
@Composable
fun StarRain(
    eventId: Int?,
    modifier: Modifier = Modifier,
) {
    // Bail out before any remember/animatable machinery when no event is active.
    if (eventId == null) return
    val progress = remember(eventId) { Animatable(0f) }
    val particles = remember(eventId) {
        // Seeded per event so consecutive plays look different but stay stable
        // within a single play.
        val rng = Random(eventId)
        // Precompute per-particle random params so recomposition is stable.
        List(42) { Triple(rng.nextFloat(), rng.nextFloat(), rng.nextFloat()) }
    }
    val star = remember {
        Path().apply {
            // Five-pointed star with an inner radius of 0.43 × the outer radius.
            for (i in 0 until 10) {
                // Points step 36° from −90°, so the first outer point is at the top.
                val angle = (i * Math.PI / 5 - Math.PI / 2).toFloat()
                val r = if (i % 2 == 0) 1f else 0.43f
                val x = cos(angle) * r
                val y = sin(angle) * r
                if (i == 0) moveTo(x, y) else lineTo(x, y)
            }
            close()
        }
    }

    // Keyed on eventId, so a new event cancels the running tween and animates the fresh Animatable
    // from 0.
    LaunchedEffect(eventId) {
        progress.animateTo(1f, animationSpec = tween(durationMillis = 5000, easing = LinearEasing))
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        val t = progress.value
        // Once the tween finishes, the canvas stays composed but draws nothing until eventId
        // changes.
        if (t >= 1f) return@Canvas

        particles.forEachIndexed { i, (xFrac, delayFrac, sizeFrac) ->
            val localT = (t - 0.4f * delayFrac) / 0.6f
            // Each particle lives for 60% of the run and starts within the first 40%, so all
            // finish by t = 1. For example, delayFrac 0.5 starts at t = 0.2 and ends at t = 0.8,
            // which is 3 s of the 5 s tween.
            if (localT <= 0f || localT >= 1f) return@forEachIndexed

            val startX = size.width * xFrac
            // The phase is offset by index so neighbours sway out of step, by ±14 dp.
            val sway = sin(localT * 5f + i) * 14.dp.toPx()
            val x = startX + sway
            // Start slightly above the top edge, finish below the bottom edge.
            val y = (1.2f * localT - 0.1f) * size.height

            // Fade in during the first 10% of the particle's lifetime, fade out over
            // the last 20%.
            val alpha = (localT / 0.1f).coerceIn(0f, 1f) * ((1f - localT) / 0.2f).coerceIn(0f, 1f)
            // Ranges from 5 to 13 dp.
            val starSize = (8f * sizeFrac + 5f).dp.toPx()
            val color = if (i % 3 == 0) Color(0xFFFFB74D) else Color(0xFFFFD54F)
            val rotation = localT * 140f + i * 15f

            // Trailing dash behind the star.
            drawLine(
                color = color,
                start = Offset(x, y - starSize * 3),
                end = Offset(x, y),
                strokeWidth = 1.dp.toPx(),
                alpha = alpha * 0.3f,
            )

            translate(x, y) {
                rotate(rotation, pivot = Offset.Zero) {
                    // The path has an outer radius of 1, so scaling by starSize gives a radius of
                    // starSize pixels. Scaling after the translate and rotate keeps the pivot at
                    // the star's centre.
                    scale(starSize, starSize, pivot = Offset.Zero) {
                        drawPath(star, color, alpha = alpha * 0.85f)
                    }
                }
            }
        }
    }
}
