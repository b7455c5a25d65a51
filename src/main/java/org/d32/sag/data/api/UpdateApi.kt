/*
 * Retrofit suspend call that GETs download/version.json and returns the full Response, so callers
 * can check the HTTP status before reading the VersionInfo body.
 */
package org.d32.sag.data.api

import retrofit2.Response
import retrofit2.http.GET

interface UpdateApi {
    @GET("download/version.json")
    suspend fun latestVersion(): Response<VersionInfo>
}
