/*
 * Plays short timed animations over the chat, one for each entry of a map from egg to id.
 * EasterEggOverlay sends BIRTHDAY to BirthdayEgg and every other egg to AnimatedEgg. AnimatedEgg
 * draws the moon or heart scenes itself and passes blossoms and clovers to EggParticles, which
 * BirthdayEgg also uses for confetti. AnimatedEgg and EggParticles each run their own Animatable
 * from 0 to 1 once and stop drawing at 1. The id is part of the composition key and also seeds the
 * particle randomness, so a new id restarts an effect and the same id always gives the same
 * layout.
 */
package org.d32.sag.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Draws one effect per entry of [events], keyed by the egg and its id.
 */
@Composable
fun EasterEggOverlay(events: Map<EasterEgg, Int>, modifier: Modifier = Modifier) {
    Box(modifier) {
        events.forEach { (egg, id) ->
            key(egg, id) {
                if (egg == EasterEgg.BIRTHDAY) BirthdayEgg(id) else AnimatedEgg(egg, id, Modifier.matchParentSize())
            }
        }
    }
}

@Composable
private fun BoxScope.BirthdayEgg(id: Int) {
    // Both flags are remembered per key, so once visible is false this composable draws nothing
    // until its key changes.
    var visible by remember { mutableStateOf(true) }
    var blownOut by remember { mutableStateOf(false) }
    // Hides after 10 seconds, or 3.2 seconds after the candle has been blown out.
    LaunchedEffect(Unit) {
        delay(10_000)
        visible = false
    }
    LaunchedEffect(blownOut) {
        if (blownOut) { delay(3_200); visible = false }
    }
    if (!visible) return
    // Drawn before the Column, so the confetti sits behind the cake; its 3,200 ms run matches the
    // hide delay after blowing out.
    if (blownOut) EggParticles(id, confetti = true, modifier = Modifier.matchParentSize())
    Column(
        modifier = Modifier.align(Alignment.Center),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (blownOut) "✨" else "🕯️",
            fontSize = 36.sp,
            modifier = Modifier.clickable(enabled = !blownOut) { blownOut = true },
        )
        Text(text = "🎂", fontSize = 80.sp)
        if (!blownOut) TextButton({ blownOut = true }) { Text("불어서 끄기") }
        else Text("생일 축하해요!", color = Color(0xFFFFB74D), fontSize = 20.sp)
    }
}

@Composable
private fun AnimatedEgg(egg: EasterEgg, id: Int, modifier: Modifier) {
    if (egg == EasterEgg.BLOSSOMS || egg == EasterEgg.CLOVERS) {
        EggParticles(id, clovers = egg == EasterEgg.CLOVERS, modifier = modifier)
        return
    }
    val progress = remember { Animatable(0f) }
    // Canvas reads progress.value on each frame, so the drawing follows this 5-second linear run.
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(5_000, easing = LinearEasing)) }
    val heart = remember {
        Path().apply {
            // The heart is built in unit coordinates around the origin, so callers scale it to a
            // pixel size and translate it to its center.
            moveTo(0f, 0.85f)
            cubicTo(-1.4f, -0.1f, -0.9f, -1.1f, 0f, -0.45f)
            cubicTo(0.9f, -1.1f, 1.4f, -0.1f, 0f, 0.85f)
            close()
        }
    }
    Canvas(modifier.fillMaxSize()) {
        val t = progress.value
        if (t >= 1f) return@Canvas
        // Fades in over the first 10% and out over the last 20%: t=0.05 gives 0.5, t=0.5 gives 1,
        // t=0.9 gives 0.5.
        val alpha = (t / 0.1f).coerceIn(0f, 1f) * ((1f - t) / 0.2f).coerceIn(0f, 1f)
        when (egg) {
            EasterEgg.GOOD_NIGHT -> {
                // The moon rises from 28% to 20% of the height over the run.
                val r = 30.dp.toPx(); val cx = size.width * 0.75f; val cy = size.height * (0.28f - 0.08f * t)
                // Removing an offset, larger oval from the disc leaves a crescent.
                val moon = Path.combine(PathOperation.Difference,
                    Path().apply { addOval(Rect(cx - r, cy - r, cx + r, cy + r)) },
                    Path().apply { addOval(Rect(cx - r * 0.45f, cy - r * 1.15f, cx + r * 1.55f, cy + r * 0.85f)) })
                drawPath(moon, Color(0xFFFFE7A0), alpha)
                repeat(18) { i ->
                    val x = ((i * 0.137f + 0.1f) % 1f) * size.width
                    val y = ((i * 0.193f + 0.06f) % 0.5f) * size.height
                    val twinkle = (sin(t * 12f + i) * 0.5f + 0.5f).coerceIn(0f, 1f)
                    drawCircle(Color(0xFFFFE7A0), 2.dp.toPx(), Offset(x, y), alpha * twinkle)
                }
            }
            else -> {
                // Over the first 40% the two small hearts slide in from ±32% of the width, so
                // t=0.2 puts them at ±16%. After that one larger heart pulses between 44 and 52
                // dp.
                val merge = (t / 0.4f).coerceIn(0f, 1f)
                val center = Offset(size.width * 0.5f, size.height * 0.4f)
                if (merge >= 1f) {
                    val pulse = 48f + sin((t - 0.4f) * 24f) * 4f
                    translate(center.x, center.y) { scale(pulse.dp.toPx(), pulse.dp.toPx(), Offset.Zero) { drawPath(heart, Color(0xFFFF4D88), alpha) } }
                } else repeat(2) { side ->
                    val x = center.x + (if (side == 0) -1 else 1) * size.width * 0.32f * (1f - merge)
                    translate(x, center.y) { scale(24.dp.toPx(), 24.dp.toPx(), Offset.Zero) { drawPath(heart, Color(0xFFFF6090), alpha) } }
                }
            }
        }
    }
}

@Composable
private fun EggParticles(id: Int, clovers: Boolean = false, confetti: Boolean = false, modifier: Modifier = Modifier) {
    val progress = remember { Animatable(0f) }
    // Each particle gets three values: a horizontal start fraction, a start delay and a size seed.
    val seeds = remember { val random = Random(id); List(36) { Triple(random.nextFloat(), random.nextFloat(), random.nextFloat()) } }
    // A second Random(id) gives the same result for each id, so roughly one id in twelve shows a
    // golden first clover.
    val golden = remember { Random(id).nextInt(12) == 0 }
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(if (confetti) 3_200 else 5_500, easing = LinearEasing)) }
    val petal = remember { Path().apply { moveTo(0f, -1f); cubicTo(1.2f, -0.7f, 1f, 0.5f, 0f, 1f); cubicTo(-1f, 0.5f, -0.4f, -0.4f, 0f, -1f); close() } }
    Canvas(modifier.fillMaxSize()) {
        val t = progress.value
        if (t >= 1f) return@Canvas
        seeds.forEachIndexed { i, (x0, start, seed) ->
            val age = ((t - start * 0.3f) / 0.7f).takeUnless { it <= 0f || it >= 1f } ?: return@forEachIndexed
            val alpha = ((1f - age) / 0.2f).coerceIn(0f, 1f) * (age / 0.1f).coerceIn(0f, 1f)
            // This local size shadows the DrawScope size, which is why the canvas size is read
            // through this.size.
            val size = (6f + seed * 8f).dp.toPx()
            val color = if (confetti) listOf(Color(0xFFFFD54F), Color(0xFFFF709F), Color(0xFF69DB7C), Color(0xFF74C0FC))[i % 4]
                else if (clovers && golden && i == 0) Color(0xFFFFD54F)
                else if (clovers) Color(0xFF43BC69) else Color(0xFFFFABC8)
            val x = x0 * this.size.width + sin(age * 8f + i) * 25.dp.toPx()
            // Particles fall from 10% above the top to 110% of the height.
            val y = (-0.1f + age * 1.2f) * this.size.height
            translate(x, y) {
                rotate(i + age * 180f, Offset.Zero) {
                    if (clovers) {
                        val leafRadius = size * 0.4f
                        // Four circles at right angles, each offset by its own radius, form the
                        // leaves, and the line is the stem.
                        repeat(4) { leaf -> val angle = (leaf * Math.PI / 2).toFloat(); drawCircle(color, leafRadius, Offset(cos(angle) * leafRadius, sin(angle) * leafRadius), alpha) }
                        drawLine(color, Offset.Zero, Offset(size * 0.6f, size), 1.5.dp.toPx(), alpha = alpha)
                    } else scale(size, if (confetti) size * 0.45f else size, Offset.Zero) { drawPath(petal, color, alpha) }
                }
            }
        }
    }
}
