package org.d32.sag.data.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/** 검색어([query])로 고른 주요 뉴스 헤드라인. */
interface NewsApi {
    @GET("top-headlines")
    suspend fun topHeadlines(@Query("q") query: String): Response<NewsResponse>
}
