/*
 * Serializable weather reply with required current conditions and an optional daily part that
 * decodes as null when absent.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class WeatherResponse(
    val current: CurrentWeather,
    val daily: DailyWeather? = null,
)
