/*
 * Declares Retrofit calls to calendar.php that choose the operation through a defaulted action
 * query parameter. Reads are GETs filtered by month, and writes are POSTs with a JSON body.
 */
package org.d32.sag.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 캘린더 API. 본인 이벤트(`my`) 외에 대화 상대 이벤트(`peer`)도 조회한다.
 */
interface CalendarApi {

    @GET("calendar.php")
    suspend fun myEvents(
        @Query("action") action: String = "my",
        @Query("month") month: String,
    ): Response<CalendarEventsResponse>

    /**
     * Adds a with query parameter that holds the other user's numeric id alongside month.
     */
    @GET("calendar.php")
    suspend fun peerEvents(
        @Query("action") action: String = "peer",
        @Query("with") with: Int,
        @Query("month") month: String,
    ): Response<CalendarEventsResponse>

    @POST("calendar.php")
    suspend fun createEvent(
        @Query("action") action: String = "create",
        @Body body: CalendarEventRequest,
    ): Response<CalendarEventResponse>

    /**
     * Sends the same request type as createEvent, and only the action value differs.
     */
    @POST("calendar.php")
    suspend fun updateEvent(
        @Query("action") action: String = "update",
        @Body body: CalendarEventRequest,
    ): Response<CalendarEventResponse>

    /**
     * Deletion returns a SimpleResponse rather than the event.
     */
    @POST("calendar.php")
    suspend fun deleteEvent(
        @Query("action") action: String = "delete",
        @Body body: DeleteEventRequest,
    ): Response<SimpleResponse>
}
