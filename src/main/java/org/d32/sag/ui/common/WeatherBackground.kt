/*
 * Draws an animated weather scene behind content: WeatherBackground crossfades between weather
 * values, fills the area with a vertical sky gradient chosen from the weather code and day flag,
 * draws one effect composable chosen from the same code groups, and always draws the
 * lake-and-hills ground layer last. The code-group sets declared at the top are shared by the
 * gradient, the emoji label, the effect choice and the chat overlay. The sun's position comes from
 * the current KST time between the sunrise and sunset minutes, and the moon's lit shape comes from
 * days elapsed since a reference new moon. Each effect runs its own infinite transition and
 * remembers its random particle layout when it enters composition, so the layout stays fixed while
 * that effect stays composed.
 */
package org.d32.sag.ui.common

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import org.d32.sag.R

/**
 * Cycle length in days; currentMoonPhase reduces the elapsed day count modulo this value to get
 * the moon's age.
 */
private const val SYNODIC_MONTH_DAYS = 29.530588853
/**
 * Code groups shared by every classifier below; a code in none of these sets, and not 3, 45 or 48,
 * gets a null gradient, the plain rain effect, the generic rain label and no chat overlay.
 */
private val CLEAR_CODES = setOf(0, 1, 2)
private val SNOW_CODES = setOf(71, 73, 75, 77, 85, 86)
private val STORM_CODES = setOf(95, 96, 99)
private val RAIN_CODES = setOf(51, 53, 55, 56, 57, 61, 63, 65, 66, 67, 80, 81, 82)

/** 월령 기준점 (2000-01-06 신월). */
private val KNOWN_NEW_MOON: LocalDate = LocalDate.of(2000, 1, 6)

/**
 * 일출/일몰 진행률과 달 위상 계산에 쓰는 시간대(KST).
 */
private val KST: ZoneId = ZoneId.of("Asia/Seoul")

/**
 * weather=null 이면 [fallbackGradient] 배경에 날씨 이펙트 없이 땅/물만 그린다.
 */
@Composable
fun WeatherBackground(
    weather: WeatherInfo?,
    fallbackGradient: Brush,
    modifier: Modifier = Modifier,
    showMoonRabbit: Boolean = true,
) {
    // The whole weather value is the target state, so any change, including to or from null, fades
    // the old scene out; the content lambda reads w rather than weather so that the outgoing scene
    // keeps drawing its own state during the fade.
    Crossfade(
        targetState = weather,
        modifier = modifier,
        label = "weatherBackground",
    ) { w ->
        val gradient = if (w != null) {
            // An unrecognised code makes weatherGradient return null, so the caller's gradient is
            // used while the effect is still drawn.
            weatherGradient(w.code, w.isDay) ?: fallbackGradient
        } else {
            fallbackGradient
        }

        // Children draw in order, so the ground is painted over the lower part of the effect
        // layer.
        Box(
            modifier = Modifier.fillMaxSize().background(gradient),
            contentAlignment = Alignment.TopStart,
        ) {
            if (w != null) {
                WeatherEffect(w, Modifier.matchParentSize(), showMoonRabbit = showMoonRabbit)
            }
            // Ground is drawn even with no weather, using the day palette in that case.
            SceneGround(
                isDay = w?.isDay ?: true,
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}

/**
 * 날씨 코드 + 낮/밤 → 하늘 그라디언트. 맑음·구름·비·눈·뇌우 어느 묶음에도 없는 코드는 null
 * (호출부의 기본 배경을 쓴다).
 */
fun weatherGradient(code: Int, isDay: Boolean): Brush? {
    // The else branch returns null from the whole function, so only matched codes reach the
    // gradient construction.
    val colors = when {
        code in CLEAR_CODES -> if (isDay) {
            listOf(Color(0xFF2F6FD6), Color(0xFF5AA9F0), Color(0xFFA9D8F5))
        } else {
            listOf(Color(0xFF0B1026), Color(0xFF1B2450), Color(0xFF2E3A6E))
        }
        // Cloudy and fog codes share one palette; only WeatherEffect tells them apart by the dense
        // flag.
        code == 3 || code == 45 || code == 48 -> if (isDay) {
            listOf(Color(0xFF5F6B7A), Color(0xFF8E9AAB), Color(0xFFC3CBD6))
        } else {
            listOf(Color(0xFF1A1E26), Color(0xFF2C323D), Color(0xFF404856))
        }
        code in RAIN_CODES -> if (isDay) {
            listOf(Color(0xFF37474F), Color(0xFF546E7A), Color(0xFF78909C))
        } else {
            listOf(Color(0xFF101820), Color(0xFF1C2A35), Color(0xFF2B3B47))
        }
        code in SNOW_CODES -> if (isDay) {
            listOf(Color(0xFF8FA3B8), Color(0xFFC5D3E0), Color(0xFFE6EDF3))
        } else {
            listOf(Color(0xFF1C2331), Color(0xFF34405A), Color(0xFF56627A))
        }
        code in STORM_CODES -> if (isDay) {
            listOf(Color(0xFF232B33), Color(0xFF36424D), Color(0xFF4A5763))
        } else {
            listOf(Color(0xFF0A0D12), Color(0xFF161C24), Color(0xFF222A35))
        }
        else -> return null
    }
    // The three colours are spread evenly over the full height of whatever area the brush fills.
    return Brush.verticalGradient(colors)
}

/**
 * 날씨 코드 → (이모지, 한글 라벨). [WeatherEffect] 와 같은 묶음으로 나눈다.
 */
fun weatherEmojiAndLabel(code: Int, isDay: Boolean): Pair<String, String> = when {
    // The clear group picks its emoji from isDay and its label from the exact code, so code 2
    // takes the else label.
    code in CLEAR_CODES -> (if (isDay) "☀️" else "🌙") to when (code) {
        0 -> "맑음"
        1 -> "대체로 맑음"
        else -> "구름 조금"
    }
    code == 3 -> "☁️" to "흐림"
    code == 45 || code == 48 -> "🌫️" to "안개"
    code in SNOW_CODES -> "❄️" to "눈"
    code in STORM_CODES -> "⛈️" to "뇌우"
    // Snow and storm are checked before these numeric ranges; any code in 51..57 gets the drizzle
    // pair whether or not RAIN_CODES lists it, and every leftover code falls through to the
    // generic rain pair.
    code in 51..57 -> "🌦️" to "이슬비"
    code in 80..82 -> "🌦️" to "소나기"
    else -> "🌧️" to "비"
}

/**
 * 하단 "땅/물" 레이어 — 호수 면(그라디언트 + 잔물결)과 얕은 구릉 두 겹을
 * Canvas 로 그린다. 낮/밤에 따라 색이 바뀐다.
 */
@Composable
private fun SceneGround(isDay: Boolean, modifier: Modifier) {
    // Phase runs linearly from 0 to about 2π in 5 s and restarts; because it only feeds sin, the
    // restart is close to seamless.
    val infinite = rememberInfiniteTransition(label = "waterShimmer")
    val shimmer by infinite.animateFloat(
        initialValue = 0f, targetValue = 6.2832f,
        animationSpec = infiniteRepeatable(tween(5000, easing = LinearEasing)),
        label = "shimmerPhase",
    )

    // 낮/밤 팔레트 — 구릉색 + 호수색 + 잔물결색.
    val groundColor = if (isDay) Color(0xFF16240F) else Color(0xFF070910)
    // Water and ripple colours switch with the day flag, like the hill colour.
    val waterColor = if (isDay) Color(0xFF0E3A2E) else Color(0xFF0A1A2E)
    val shimmerColor = if (isDay) Color(0xFFFFF6D0) else Color(0xFFCBD9FF)

    Canvas(modifier) {
        // All geometry is a fraction of the canvas size, so the scene scales with any layout.
        val w = size.width
        val h = size.height

        // ── 호수 면 ──────────────────────────────────────────
        val waterTopY = h * 0.80f
        // The lake fills the band from 80% to 90% of the height; for h = 1000 that is y 800..900.
        val waterBottomY = h * 0.90f
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(waterColor.copy(alpha = 0.5f), waterColor.copy(alpha = 0.85f)),
                startY = waterTopY,
                endY = waterBottomY,
            ),
            topLeft = Offset(0f, waterTopY),
            size = Size(w, waterBottomY - waterTopY),
        )
        // 잔물결 — 위상에 따라 미세하게 밀리는 짧은 가로선.
        repeat(14) { i ->
            val fx = (i * 0.083f + 0.02f) % 1f
            // Ripples sit in five rows inside the band at 15%, 31%, 47%, 63% and 79% of its
            // height; the horizontal fraction wraps modulo 1, so i = 13 gives 1.099 → 0.099.
            val fy = (i % 5) * 0.16f + 0.15f
            val y = waterTopY + (waterBottomY - waterTopY) * fy
            // Each line sways by at most 1% of the width, and adding its index offsets the lines
            // from one another.
            val drift = sin(shimmer + i) * w * 0.01f
            val x = w * fx + drift
            val len = w * 0.05f
            // (1 + sin)/2 stays in 0..1, so ripple alpha ranges from 0.12 to 0.27.
            val alpha = 0.12f + 0.15f * (1f + sin(shimmer * 1.3f + i * 2f)) / 2f
            drawLine(
                color = shimmerColor.copy(alpha = alpha),
                start = Offset(x, y),
                end = Offset(x + len, y),
                strokeWidth = 1.5f,
            )
        }

        // ── 뒤 구릉 ──────────────────────────────────────────
        val behind = Path().apply {
            // The back hill starts just below the lake and its first curve rises above the lake's
            // bottom edge, hiding part of the water band.
            moveTo(0f, waterBottomY + h * 0.02f)
            quadraticTo(w * 0.30f, waterBottomY - h * 0.03f, w * 0.60f, waterBottomY + h * 0.01f)
            quadraticTo(w * 0.85f, waterBottomY + h * 0.03f, w, waterBottomY - h * 0.01f)
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        // The back hill is translucent and the front hill is opaque, so this draw must come first.
        drawPath(behind, groundColor.copy(alpha = 0.75f))

        // ── 앞 구릉 (화면 맨 아래) ───────────────────────────
        val front = Path().apply {
            // The front hill only covers the last few percent of the height, from about 93% to 97%
            // along its top edge.
            moveTo(0f, h * 0.97f)
            quadraticTo(w * 0.25f, h * 0.93f, w * 0.55f, h * 0.965f)
            quadraticTo(w * 0.80f, h * 0.99f, w, h * 0.95f)
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        drawPath(front, groundColor)
    }
}

/**
 * 날씨 코드 → 이펙트.
 *
 * showMoonRabbit 이 false 면 맑은 밤에 달토끼를 그리지 않는다.
 */
@Composable
private fun WeatherEffect(weather: WeatherInfo, modifier: Modifier = Modifier, showMoonRabbit: Boolean = true) {
    // Branch order decides the effect; the final else catches the rain codes and also any code no
    // other branch matches.
    when {
        weather.code in CLEAR_CODES && weather.isDay -> SunEffect(modifier, weather)
        weather.code in CLEAR_CODES && !weather.isDay -> StarsMoonEffect(modifier, showMoonRabbit)
        weather.code == 3 -> CloudsEffect(modifier, false)
        weather.code == 45 || weather.code == 48 -> CloudsEffect(modifier, true)
        weather.code in SNOW_CODES -> SnowEffect(modifier)
        weather.code in STORM_CODES -> RainEffect(modifier, thunder = true)
        else -> RainEffect(modifier, thunder = false)
    }
}

/**
 * 채팅방용 날씨 파츠 — 배경 없이 비/눈/번개만.
 */
@Composable
fun ChatWeatherOverlay(weather: WeatherInfo?, modifier: Modifier = Modifier) {
    // Only snow, storm and rain codes draw anything here; clear, cloudy, fog and unknown codes
    // leave the overlay empty.
    if (weather == null) return
    when {
        weather.code in SNOW_CODES -> SnowEffect(modifier)
        weather.code in STORM_CODES -> RainEffect(modifier, thunder = true)
        weather.code in RAIN_CODES -> RainEffect(modifier, thunder = false)
    }
}

/**
 * 현재 KST 분(分)을 일출~일몰 구간 기준 0..1 로 환산한다.
 *
 * 진행률 = (현재분 − 일출분) / (일몰분 − 일출분) → 0=일출, 0.5=한낮, 1=일몰.
 * 일출/일몰 미제공이거나 일몰이 일출보다 늦지 않으면 0.5(정중앙)를 리턴한다.
 */
private fun currentDayProgress(sunriseMinuteOfDay: Int?, sunsetMinuteOfDay: Int?): Float {
    // Missing times or a non-positive span return the midpoint, which also avoids dividing by
    // zero.
    if (sunriseMinuteOfDay == null || sunsetMinuteOfDay == null || sunsetMinuteOfDay <= sunriseMinuteOfDay) {
        return 0.5f
    }
    val now = LocalTime.now(KST)
    // Minute of the day in KST, with seconds dropped.
    val nowMinute = now.hour * 60 + now.minute
    // Example: sunrise 360, sunset 1080, now 720 gives 360/720 = 0.5; times before sunrise or
    // after sunset clamp to 0 or 1.
    val raw = (nowMinute - sunriseMinuteOfDay).toFloat() /
        (sunsetMinuteOfDay - sunriseMinuteOfDay).toFloat()
    return raw.coerceIn(0f, 1f)
}

// ── 태양: 위치 = KST 진행률 × 좌우 호(x) + 정오 정점(y) ──────

@Composable
private fun SunEffect(modifier: Modifier, weather: WeatherInfo) {
    // Pulse scales the sun radius back and forth between 0.92 and 1.06, taking 3.2 s each way.
    val infinite = rememberInfiniteTransition(label = "sun")
    val pulse by infinite.animateFloat(
        initialValue = 0.92f, targetValue = 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(3200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "sunPulse",
    )

    // x: 수평 진행 0.15(일출, 좌측 지평선) → 0.85(일몰, 우측 지평선).
    // y: 호 높이 — 정오(0.5)에 sin=1로 최상단 0.10, 양 끝(0/1)은 지평선 0.62.
    val dayProgress = remember(weather.sunriseMinuteOfDay, weather.sunsetMinuteOfDay) {
        // Keyed only on the sunrise and sunset minutes, so the progress is read once and does not
        // follow the clock until those inputs change or the effect is composed again.
        currentDayProgress(weather.sunriseMinuteOfDay, weather.sunsetMinuteOfDay)
    }
    // Example: progress 0.25 gives sin(π/4) ≈ 0.707, so xFrac = 0.325 and yFrac = 0.62 − 0.52 ×
    // 0.707 ≈ 0.252.
    val arcHeight = sin((dayProgress * PI).toFloat().coerceIn(0f, PI.toFloat()))
    val xFrac = 0.15f + 0.70f * dayProgress
    val topY = 0.10f
    val groundY = 0.62f
    val yFrac = groundY - (groundY - topY) * arcHeight

    Canvas(modifier) {
        val center = Offset(size.width * xFrac, size.height * yFrac)
        // Base radius is 11% of the smaller side, and the glow reaches 3.2 times the pulsing
        // radius.
        val base = size.minDimension * 0.110f
        val r = base * pulse
        // 바깥 광륜 + 태양 본체.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFFFFF6D0).copy(alpha = 0.55f),
                    Color(0xFFFFD54F).copy(alpha = 0.18f),
                    Color(0xFFFFD54F).copy(alpha = 0f),
                ),
                center = center,
                radius = r * 3.2f,
            ),
            radius = r * 3.2f,
            center = center,
        )
        drawCircle(color = Color(0xFFFFF6D0), radius = r, center = center)
    }
}

// ── 달: 달 사진 + 현재 월령 위상 실루엣(clipPath) ──────

/**
 * 현재 날짜의 달 위상. 기준 신월(2000-01-06)에서 경과 일수를 합성월로 나눠
 * 위상(0..1)을 구하고, 그로부터 조도(illumination 0..1)와 차오름/기움(waxing)을
 * 도출한다. waxing=true 면 우측이 밝다.
 */
private fun currentMoonPhase(): Pair<Float, Boolean> {
    // Day count between the reference date and today's KST date; adding the cycle and taking the
    // remainder again keeps the age non-negative for dates before the reference.
    val days = ChronoUnit.DAYS.between(KNOWN_NEW_MOON, LocalDate.now(KST))
    val cycle = SYNODIC_MONTH_DAYS
    val age = ((days % cycle) + cycle) % cycle   // 0 신월, 0.5 보름
    // Example: 45 days gives an age of about 15.47 and a phase of about 0.524, which is waning,
    // with illumination (1 − cos(2π·0.524))/2 ≈ 0.99.
    val phase = (age / cycle).toFloat()
    val waxing = phase < 0.5f
    val illumination = (( 1.0 - cos(2.0 * PI * phase)) / 2.0).toFloat()
    return illumination to waxing
}

/**
 * Stars get random positions in the top 65% of the area, and the moon phase is remembered once;
 * the moon is layered as glow, dark disc with a faint photo, thin full rim, lit region built from
 * stacked clipped photo bands, then a brighter rim on the lit edge, and finally stars that skip
 * the moon disc.
 */
@Composable
private fun StarsMoonEffect(modifier: Modifier, showMoonRabbit: Boolean) {
    // 별 45개: (x 비율, y 비율, 반짝임 위상).
    val stars = remember { List(45) { Triple(Random.nextFloat(), Random.nextFloat() * 0.65f, Random.nextFloat() * 6.28f) } }
    val (illumination, waxing) = remember { currentMoonPhase() }
    val moonBitmap = ImageBitmap.imageResource(R.drawable.moon_texture)

    val infinite = rememberInfiniteTransition(label = "stars")
    val twinkle by infinite.animateFloat(
        initialValue = 0f, targetValue = 6.2832f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = LinearEasing),
        ),
        label = "starTime",
    )
    // BoxWithConstraints provides maxWidth and maxHeight so that MoonRabbit gets the same 0.76 and
    // 0.17 centre fractions as the canvas moon, with a size of 0.16 of the smaller side, half the
    // moon's 0.32 diameter.
    BoxWithConstraints(modifier) {
        Canvas(Modifier.matchParentSize()) {
            // Diameter and top-left are rounded to whole pixels because drawImage takes integer
            // destination sizes; diameter is at least 1.
            val diameter = (size.minDimension * 0.32f).roundToInt().coerceAtLeast(1)
            val half = diameter / 2f
            val dstOffset = IntOffset(
                (size.width * 0.76f - half).roundToInt(),
                (size.height * 0.17f - half).roundToInt(),
            )
            // The centre is derived from the rounded top-left, so the clip ovals line up with the
            // photo's pixels.
            val moonCenter = Offset(dstOffset.x + half, dstOffset.y + half)
            // 달 주위 광륜.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFFF5F3E7).copy(alpha = 0.28f), Color(0xFFF5F3E7).copy(alpha = 0f)),
                    center = moonCenter, radius = half * 3.4f,
                ),
                radius = half * 3.4f, center = moonCenter,
            )
            val fullRect = Rect(
                left = moonCenter.x - half, top = moonCenter.y - half,
                right = moonCenter.x + half, bottom = moonCenter.y + half,
            )
            val fullMoon = Path().apply { addOval(fullRect) }
            // 어두운 원판 위에 달 사진을 옅게.
            clipPath(fullMoon) {
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0xFF0F172A).copy(alpha = 0.38f), Color(0xFF060913).copy(alpha = 0.58f)),
                        center = moonCenter, radius = half,
                    ),
                    radius = half, center = moonCenter,
                )
                // A faint 0.22-alpha photo over the dark disc keeps the unlit side dimly visible.
                drawMoonPhoto(moonBitmap, dstOffset, diameter, alpha = 0.22f)
            }
            // Radius is inset by 0.7 px so the 1 px stroke stays inside the disc.
            drawCircle(
                color = Color(0xFFFFFDF3).copy(alpha = 0.14f),
                radius = (half - 0.7f).coerceAtLeast(0f),
                center = moonCenter,
                style = Stroke(width = 1f),
            )

            // 위상 실루엣: 밝은 쪽 조각을 clipPath 로 잘라 달 사진을 겹친다.
            val terminatorSign = if (waxing) -1f else 1f
            // 종단선 기준 x 좌표(달 중심 기준).
            val baseTx = -terminatorSign * (1f - 2f * illumination) * half
            // 바깥 원호 방향 — waxing 이면 오른쪽 반원.
            val outerSweep = if (waxing) 180f else -180f

            // 종단선을 조금씩 밀어가며 옅게 여러 겹 쌓아 경계를 흐린다.
            val bandPx = (0.055f * half).coerceIn(4f, 9f)
            // baseTx puts the terminator at (1 − 2·illumination)·half on the unlit side of the
            // centre: waxing with illumination 0.25 and half = 50 gives +25, illumination 0.5
            // gives 0, and 1 gives −half, lighting the whole disc; each band shifts that line by a
            // multiple of bandPx, which is 0.055·half clamped to 4..9 px.
            val bandOffsets = listOf(1f, 0.6f, 0.2f, -0.2f, -0.6f, -1f)
            // Alphas compound rather than add: where all six layers overlap, the photo reaches
            // about 1 − 0.88·0.84·0.82⁴ ≈ 0.67 opacity, and fewer layers cover the area near the
            // terminator, so the edge fades.
            val bandAlphas = listOf(0.12f, 0.16f, 0.18f, 0.18f, 0.18f, 0.18f)
            for (i in bandOffsets.indices) {
                clipPath(createLitPath(
                    baseTx, terminatorSign, half, waxing, outerSweep,
                    moonCenter, fullRect, bandOffsets[i] * bandPx,
                )) {
                    drawMoonPhoto(moonBitmap, dstOffset, diameter, bandAlphas[i])
                }
            }
            // 밝은 쪽 가장자리에 은은한 흰 테두리.
            clipPath(createLitPath(
                baseTx, terminatorSign, half, waxing, outerSweep,
                moonCenter, fullRect, 0f,
            )) {
                // Clipping to the unshifted lit region limits this brighter 0.35 rim to the lit
                // edge, over the 0.14 rim drawn around the whole disc.
                drawCircle(
                    color = Color(0xFFFFFDF3).copy(alpha = 0.35f),
                    radius = (half - 0.7f).coerceAtLeast(0f),
                    center = moonCenter,
                    style = Stroke(width = 1.4f),
                )
            }

            // 별 알갱이 흩뿌림 — 달 원과 겹치는 항목은 건너뛴다.
            stars.forEach { (fx, fy, phase) ->
                val starCenter = Offset(size.width * fx, size.height * fy)
                // Stars within half + 2 px of the moon centre are skipped so none sit on the disc.
                if ((starCenter - moonCenter).getDistance() <= half + 2f) return@forEach
                // Star alpha swings between 0.35 and 0.90, offset per star by its remembered
                // phase.
                val alpha = 0.35f + 0.55f * (1f + sin(twinkle + phase)) / 2f
                drawCircle(color = Color.White.copy(alpha = alpha), radius = 1.6f, center = starCenter)
            }
        }
        // The rabbit is composed after the canvas, so it is drawn above the moon.
        if (showMoonRabbit) {
            // 달 위치에 달토끼를 그린다.
            MoonRabbit(
                maxWidth * 0.76f,
                maxHeight * 0.17f,
                minOf(maxWidth, maxHeight) * 0.16f,
            )
        }
    }
}

/**
 * moon_texture 의 (55,60) 부터 531×531 영역을 [moonTopLeft] 에 [moonDiameter] 크기로 그린다.
 */
private fun DrawScope.drawMoonPhoto(moonBitmap: ImageBitmap, moonTopLeft: IntOffset, moonDiameter: Int, alpha: Float = 1f) {
    // A fixed pixel crop of the texture is scaled into the square destination, so the bitmap must
    // be at least 586 × 591 px.
    drawImage(
        image = moonBitmap,
        srcOffset = IntOffset(55, 60),
        srcSize = IntSize(531, 531),
        dstOffset = moonTopLeft,
        dstSize = IntSize(moonDiameter, moonDiameter),
        alpha = alpha,
    )
}

/**
 * 달의 밝은 부분을 clipPath 용 Path 로 만든다. 바깥 반원 호 + 종단선 타원 호로 닫는다.
 * [terminatorOffsetPx] 만큼 종단선을 옮긴다.
 */
private fun createLitPath(
    baseTerminatorX: Float,
    terminatorSign: Float,
    moonRadius: Float,
    waxing: Boolean,
    outerSweep: Float,
    center: Offset,
    outerRect: Rect,
    terminatorOffsetPx: Float,
): Path {
    // The shift is multiplied by the same sign as baseTx; example: waxing, base 25, offset 4 gives
    // curTx = 21.
    val curTx = terminatorSign * terminatorOffsetPx + baseTerminatorX
    // The terminator ellipse's half-width is the terminator's distance from the centre, capped at
    // the moon radius.
    val curEllipseRx = abs(curTx).coerceIn(0f, moonRadius)
    // The path goes from the top of the disc around the lit side to the bottom, then returns along
    // the ellipse from 90°; when the terminator lies on the lit side the inner arc turns back
    // through that side, giving a crescent, and otherwise it crosses the far side, giving a
    // gibbous shape.
    val curInnerSweep = when {
        waxing && curTx > 0f -> -outerSweep
        waxing && curTx <= 0f -> outerSweep
        !waxing && curTx < 0f -> -outerSweep
        else -> outerSweep
    }
    val curEllipseRect = Rect(
        left = center.x - curEllipseRx, top = center.y - moonRadius,
        right = center.x + curEllipseRx, bottom = center.y + moonRadius,
    )
    return Path().apply {
        moveTo(center.x, center.y - moonRadius)
        arcTo(rect = outerRect, startAngleDegrees = -90f, sweepAngleDegrees = outerSweep, forceMoveTo = false)
        // Below half a pixel the ellipse has collapsed, so a straight line through the centre
        // closes a half disc.
        if (curEllipseRx < 0.5f) {
            // 종단선 타원 폭이 거의 0 이면 시작점으로 직선을 그어 닫는다.
            lineTo(center.x, center.y - moonRadius)
        } else {
            arcTo(rect = curEllipseRect, startAngleDegrees = 90f, sweepAngleDegrees = curInnerSweep, forceMoveTo = false)
        }
        close()
    }
}

/** 구름: 흐림은 5개, 안개(dense)는 7개를 더 옅게 띄워 천천히 흘려보낸다. */
@Composable
private fun CloudsEffect(modifier: Modifier, dense: Boolean = false) {
    // Drift runs from 0 to 1 over 26 s, while bob completes a full sine period every 6 s.
    val infinite = rememberInfiniteTransition(label = "clouds")
    val drift by infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(26000, easing = LinearEasing)),
        label = "cloudDrift",
    )
    val bob by infinite.animateFloat(
        initialValue = 0f, targetValue = 6.2832f,
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing)),
        label = "cloudBob",
    )
    // Rows start at 6% of the height and step by 10%, so the seventh dense cloud sits at 66%.
    val clouds = remember {
        List(if (dense) 7 else 5) {
            CloudPuff(
                startX = Random.nextFloat(), yFrac = 0.06f + it * 0.10f,
                speedMul = 0.5f + Random.nextFloat() * 0.6f,
                scale = 0.7f + Random.nextFloat() * 0.6f,
                bobPhase = Random.nextFloat() * 6.28f,
            )
        }
    }
    Canvas(modifier) {
        clouds.forEach { cloud ->
            var x = ((cloud.startX + drift * cloud.speedMul) % 1.3f - 0.15f) * size.width
            // Vertical bob is at most 0.8% of the height.
            val bobY = size.height * 0.008f * sin(bob + cloud.bobPhase)
            val w = size.width * 0.42f * cloud.scale
            // Clouds are 42% of the width times the scale, with a height of 34% of that width.
            val h = w * 0.34f
            val y = cloud.yFrac * size.height + bobY
            drawCloudPuff(Offset(x, y), w, h, alpha = if (dense) 0.5f else 0.68f)
        }
    }
}

/** 뽀얀 뭉게구름 한 덩이 (알갱이 4개 겹침). */
private fun DrawScope.drawCloudPuff(topLeft: Offset, w: Float, h: Float, alpha: Float) {
    // The four ovals are placed relative to the cloud's centre; the first, wide and flat, forms a
    // slightly fainter base.
    val cx = topLeft.x + w / 2f
    val cy = topLeft.y + h / 2f
    val base = Color.White.copy(alpha = alpha)
    drawOval(base.copy(alpha = alpha * 0.92f), Offset(cx - w * 0.42f, cy - h * 0.05f), Size(w * 0.90f, h * 0.50f))
    drawOval(base, Offset(cx - w * 0.50f, cy - h * 0.32f), Size(w * 0.60f, h * 0.62f))
    drawOval(base, Offset(cx - w * 0.12f, cy - h * 0.55f), Size(w * 0.55f, h * 0.75f))
    drawOval(base, Offset(cx + w * 0.12f, cy - h * 0.30f), Size(w * 0.50f, h * 0.55f))
}

/** 비. thunder 면 번개 섬광도 함께. */
@Composable
private fun RainEffect(modifier: Modifier, thunder: Boolean = false) {
    val infinite = rememberInfiniteTransition(label = "rain")
    // One fall cycle lasts 650 ms; each drop's speed multiplies it.
    val fall by infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(650, easing = LinearEasing)),
        label = "rainFall",
    )
    // Each drop holds a remembered x fraction, phase and speed from 0.6 to 1.3.
    val drops = remember {
        List(80) {
            Triple(
                Random.nextFloat(),        // x
                Random.nextFloat(),        // phase
                0.6f + Random.nextFloat() * 0.7f,   // speed
            )
        }
    }

    // 번개: 비 위로 섬광이 간헐적으로 터지는 효과 (alpha flash).
    val flashAlpha = remember { mutableFloatStateOf(0f) }
    if (thunder) {
        // While thunder is true, this loop waits 2.5–6 s, then flashes at 0.45 for 80 ms, goes
        // dark for 120 ms, and flashes again at 0.28 for 70 ms; leaving composition cancels it,
        // and because the canvas reads the state, each change redraws it.
        LaunchedEffect(Unit) {
            while (true) {
                delay(Random.nextLong(2500, 6000))
                flashAlpha.floatValue = 0.45f
                delay(80)
                flashAlpha.floatValue = 0f
                delay(120)
                flashAlpha.floatValue = 0.28f
                delay(70)
                flashAlpha.floatValue = 0f
            }
        }
    }

    Canvas(modifier) {
        drops.forEach { (fx, phase, speed) ->
            val t = (fall * speed + phase) % 1f
            val x = fx * size.width
            val y = t * size.height
            // Each streak is 3.5% of the height long and slants left by a fifth of its length.
            drawLine(
                color = Color.White.copy(alpha = 0.35f),
                start = Offset(x, y),
                end = Offset(x - size.height * 0.035f * 0.2f, y + size.height * 0.035f),
                strokeWidth = 1.5f,
            )
        }
        if (thunder && flashAlpha.floatValue > 0f) {
            // The flash covers the whole canvas with translucent white.
            drawRect(color = Color.White.copy(alpha = flashAlpha.floatValue))
        }
    }
}

/** 눈. */
@Composable
private fun SnowEffect(modifier: Modifier) {
    val infinite = rememberInfiniteTransition(label = "snow")
    // One fall cycle lasts 7 s, so each flake crosses the height once per cycle.
    val fall by infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(7000, easing = LinearEasing)),
        label = "snowFall",
    )
    val flakes = remember {
        List(55) {
            // Each flake holds a remembered x fraction, phase and radius from 1.5 to 4 px.
            Triple(Random.nextFloat(), Random.nextFloat(), 1.5f + Random.nextFloat() * 2.5f)
        }
    }
    Canvas(modifier) {
        flakes.forEach { (fx, phase, r) ->
            val t = (fall + phase) % 1f
            // Sideways sway is at most 3% of the width, with two sine periods per fall, and
            // phase·10 keeps neighbouring flakes out of step.
            val x = fx * size.width + sin(6.2832f * t * 2f + phase * 10f) * size.width * 0.03f
            val y = t * size.height
            drawCircle(Color.White.copy(alpha = 0.85f), radius = r, center = Offset(x, y))
        }
    }
}
