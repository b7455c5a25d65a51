/*
 * Holds current temperature, weather code and day flag; is_day falls back to 1 (day) when absent.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CurrentWeather(
    val temperature_2m: Double,
    val weather_code: Int,
    val is_day: Int = 1 // 1 = day, 0 = night
)
