package org.d32.sag.data.api

import retrofit2.Response
import retrofit2.http.GET

/**
 * 서울 현재 날씨 + 오늘 일출/일몰 조회.
 */
interface WeatherApi {
    @GET("v1/forecast?latitude=37.5665&longitude=126.9780&current=temperature_2m,weather_code,is_day&daily=sunrise,sunset&timezone=Asia%2FSeoul&forecast_days=1")
    suspend fun seoul(): Response<WeatherResponse>
}
