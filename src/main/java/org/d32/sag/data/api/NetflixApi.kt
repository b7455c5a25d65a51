/*
 * Retrofit interface whose one suspend call fetches the top-10 list as a Response.
 */
package org.d32.sag.data.api

import retrofit2.Response
import retrofit2.http.GET

/**
 * Top-10 list — `GET netflix_top10.php`.
 */
interface NetflixApi {
    @GET("netflix_top10.php")
    suspend fun top10(): Response<NetflixTop10Response>
}
