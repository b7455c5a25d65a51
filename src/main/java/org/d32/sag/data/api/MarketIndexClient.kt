package org.d32.sag.data.api

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * 한국증권거래소 지수 조회 API 클라이언트
 */
object MarketIndexClient {
    /**
     * Must end with a slash; the relative API paths resolve beneath it. `sag.market.url` overrides it.
     */
    private val BASE_URL = System.getProperty("sag.market.url") ?: "https://polling.finance.naver.com/"

    /** S&P 500 해외 지수 종목코드 (네이버 해외지수 API) */
    const val SP500_SYMBOL = ".INX"

    /**
     * Built once, on first use.
     */
    val api: MarketIndexApi by lazy {
        val json = Json {
            // Skip response fields these classes don't declare instead of failing the decode.
            ignoreUnknownKeys = true
        }

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

        retrofit.create(MarketIndexApi::class.java)
    }
}
