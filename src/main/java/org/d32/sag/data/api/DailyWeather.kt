/*
 * Holds sunrise and sunset time strings as lists, each decoding as empty when its key is absent.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DailyWeather(
    val sunrise: List<String> = emptyList(),
    val sunset: List<String> = emptyList()
)
