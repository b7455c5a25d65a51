package org.d32.sag.ui.common

/** 프로세스 전역 날씨 캐시 */
object WeatherCache {
    /**
     * Null until first stored; kept for the process lifetime.
     */
    var value: WeatherInfo? = null
}
