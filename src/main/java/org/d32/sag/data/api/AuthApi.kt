/*
 * Declares Retrofit calls that all go to auth.php and choose the operation through a defaulted
 * action query parameter. Each returns the raw Response, which leaves status and error-body
 * handling to the caller.
 */
package org.d32.sag.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** 인증 API. */
interface AuthApi {

    @POST("auth.php")
    suspend fun register(
        @Query("action") action: String = "register",
        @Body body: RegisterRequest,
    ): Response<SimpleResponse>

    @POST("auth.php")
    suspend fun login(
        @Query("action") action: String = "login",
        @Body body: LoginRequest,
    ): Response<LoginResponse>

    @POST("auth.php")
    suspend fun logout(
        @Query("action") action: String = "logout",
    ): Response<SimpleResponse>

    /**
     * This is the only GET call, and it sends no body.
     */
    @GET("auth.php")
    suspend fun me(
        @Query("action") action: String = "me",
    ): Response<MeResponse>
}
