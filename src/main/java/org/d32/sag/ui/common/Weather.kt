package org.d32.sag.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.LocalDateTime
import kotlin.math.roundToInt
import org.d32.sag.data.api.WeatherClient

/**
 * 서울 현재 날씨를 받아 [WeatherCache] 에 넣고 돌려준다.
 * 실패하면 null 이고 캐시는 그대로 둔다.
 */
suspend fun fetchWeather(): WeatherInfo? {
    val body = runCatching { WeatherClient.api.seoul().body() }.getOrNull() ?: return null
    val code = body.current.weather_code
    val isDay = body.current.is_day == 1
    val (emoji, label) = weatherEmojiAndLabel(code, isDay)
    val info = WeatherInfo(
        code = code,
        isDay = isDay,
        emoji = emoji,
        label = label,
        tempC = body.current.temperature_2m.roundToInt(),
        sunriseMinuteOfDay = body.daily?.sunrise?.firstOrNull()?.let(::minuteOfDay),
        sunsetMinuteOfDay = body.daily?.sunset?.firstOrNull()?.let(::minuteOfDay),
    )
    WeatherCache.value = info
    return info
}

/**
 * 캐시된 날씨로 시작하고, 캐시가 비어 있으면 한 번 받아온다. 받기 전(또는 실패)엔 null.
 */
@Composable
fun rememberWeather(): WeatherInfo? {
    var weather by remember { mutableStateOf(WeatherCache.value) }
    LaunchedEffect(Unit) {
        if (weather == null) weather = fetchWeather()
    }
    return weather
}

/** "2025-01-01T07:47" 같은 현지 시각 → 자정 이후 분(467). 읽지 못하면 null. */
private fun minuteOfDay(localDateTime: String): Int? =
    runCatching { LocalDateTime.parse(localDateTime).let { it.hour * 60 + it.minute } }.getOrNull()
