/*
 * Fetches TURN credentials with a GET to turn_credentials.php, wrapped in Response so the HTTP
 * status stays readable.
 */
package org.d32.sag.data.api

import retrofit2.Response
import retrofit2.http.GET

interface CallApi {
    @GET("turn_credentials.php")
    suspend fun turnCredentials(): Response<TurnCredentials>
}
