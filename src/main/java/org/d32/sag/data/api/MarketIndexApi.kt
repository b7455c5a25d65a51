package org.d32.sag.data.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * 한국증권거래소(KOSPI) 지수 조회 API.
 *
 * API Endpoint: GET https://polling.finance.naver.com/api/realtime/domestic/index/KOSPI
 */
interface MarketIndexApi {

    /**
     * KOSPI 지수 조회
     *
     * API: https://polling.finance.naver.com/api/realtime/domestic/index/KOSPI
     *
     * @return Response<MarketIndexResponse>
     */
    @GET("api/realtime/domestic/index/KOSPI")
    suspend fun kospi(): Response<MarketIndexResponse>

    /**
     * 해외 지수 조회 (S&P 500 등)
     *
     * API: https://polling.finance.naver.com/api/realtime/worldstock/index/{symbol}
     *
     * @param symbol 조회할 해외 지수 종목코드 (예: S&P 500 → `.INX`)
     * @return Response<MarketIndexResponse>
     */
    @GET("api/realtime/worldstock/index/{symbol}")
    suspend fun worldIndex(@Path("symbol") symbol: String): Response<MarketIndexResponse>
}
