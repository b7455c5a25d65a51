package org.d32.sag.data.api

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * 뉴스 헤드라인 클라이언트. `sag.news.url` 이 기본 주소를 바꾼다.
 */
object NewsClient {
    private val BASE_URL = System.getProperty("sag.news.url") ?: "https://news.example/"

    val api: NewsApi by lazy {
        val json = Json { ignoreUnknownKeys = true }
        val client = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(NewsApi::class.java)
    }

    /** 실패 응답이나 빈 본문은 빈 목록. */
    suspend fun topHeadlines(query: String): List<NewsHeadline> =
        api.topHeadlines(query).body()?.articles.orEmpty()
}
