package org.d32.sag.data.api

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.d32.sag.data.local.TokenStore
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * 백엔드용 Retrofit + OkHttp 팩토리.
 * 인증은 TokenStore의 토큰을 매 요청 X-Auth-Token 헤더로 주입한다.
 */
object ApiClient {

    /**
     * Must end with '/' or Retrofit rejects it and cannot resolve relative paths such as auth.php.
     * System properties sag.api.url and sag.ws.url override the defaults.
     */
    val BASE_URL: String = System.getProperty("sag.api.url") ?: "https://sag.example/api/"
    val WS_URL: String = System.getProperty("sag.ws.url") ?: "wss://sag.example/ws"

    private val json = Json {
        ignoreUnknownKeys = true  // 서버가 필드를 추가해도 역직렬화가 깨지지 않게
        explicitNulls = false     // 누락된 nullable 필드는 null 로 다룬다
    }

    fun okHttpClient(tokenStore: TokenStore): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply {
            // 토큰이 헤더에 들어가므로 HEADERS 레벨은 로그에 토큰을 노출할 수 있어 BASIC.
            level = HttpLoggingInterceptor.Level.BASIC
        }
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .addInterceptor(
                Interceptor { chain ->
                    val original = chain.request()
                    // The token is read on every request, so logging in or out takes effect
                    // without rebuilding the client. With no token, the request is sent without
                    // the header.
                    val token = tokenStore.token
                    val request = if (token != null) {
                        original.newBuilder().addHeader("X-Auth-Token", token).build()
                    } else {
                        original
                    }
                    chain.proceed(request)
                },
            )
            .addInterceptor(logging)
            .build()
    }

    /**
     * Each call builds a new OkHttpClient, so separate Retrofit instances do not share a
     * connection pool.
     */
    fun retrofit(tokenStore: TokenStore): Retrofit =
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient(tokenStore))
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
}
