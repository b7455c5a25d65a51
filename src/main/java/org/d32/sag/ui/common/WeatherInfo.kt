package org.d32.sag.ui.common

/**
 * A weather condition + current temperature, plus the day's sunrise/sunset
 * (in minutes after local midnight). The minute fields default to null
 * when they aren't known.
 */
data class WeatherInfo(
    val code: Int,
    val isDay: Boolean,
    val emoji: String,
    val label: String,
    val tempC: Int,
    val sunriseMinuteOfDay: Int? = null,
    val sunsetMinuteOfDay: Int? = null,
)
