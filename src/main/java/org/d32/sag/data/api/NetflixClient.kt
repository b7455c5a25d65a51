/*
 * Builds one lazily created Retrofit service for the top-10 endpoint, shared by every caller.
 */
package org.d32.sag.data.api

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Dedicated Retrofit for the `netflix_top10.php` endpoint, with a kotlinx-serialization
 * converter and short network timeouts.
 */
object NetflixClient {
    /**
     * Built on first access only; later reads reuse the same instance.
     */
    val api: NetflixApi by lazy {
        // Lets responses carry extra JSON fields without failing deserialization.
        val json = Json { ignoreUnknownKeys = true }
        // Connects or reads that wait longer than eight seconds fail the call.
        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
        // A sag.netflix.url system property, when set, replaces the default base URL, which
        // Retrofit requires to end with a slash.
        Retrofit.Builder()
            .baseUrl(System.getProperty("sag.netflix.url") ?: "https://sag.example/api/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(NetflixApi::class.java)
    }
}
