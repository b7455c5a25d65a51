/*
 * Wraps each calendar API call in a Kotlin Result: a month's events for the user or a peer, and
 * creating, updating or deleting one event. Every method makes one call on the injected api. A
 * successful response with a body becomes a success value, and any other response becomes a
 * failure whose message is built by parseApiError from the error body text. No state is kept
 * between calls, so they can be made in any order.
 */
package org.d32.sag.data.repo

import org.d32.sag.data.api.CalendarApi
import org.d32.sag.data.api.CalendarEventRequest
import org.d32.sag.data.api.DeleteEventRequest
import org.d32.sag.data.api.parseApiError
import org.d32.sag.domain.model.CalendarEvent

class CalendarRepository(private val api: CalendarApi) {

    suspend fun myEvents(month: String): Result<List<CalendarEvent>> {
        val res = api.myEvents(month = month)
        // A successful status with a null body still falls to the failure branch, so a success
        // never carries a missing list.
        return if (res.isSuccessful && res.body() != null) {
            Result.success(res.body()!!.events)
        } else {
            // The safe call passes null to parseApiError when there is no error body.
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    suspend fun peerEvents(withUserId: Int, month: String): Result<List<CalendarEvent>> {
        val res = api.peerEvents(with = withUserId, month = month)
        return if (res.isSuccessful && res.body() != null) {
            Result.success(res.body()!!.events)
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    suspend fun createEvent(
        title: String,
        description: String?,
        eventDate: String,
        startTime: String?,
        endTime: String?,
    ): Result<CalendarEvent> {
        // Create and update build the same CalendarEventRequest; here id is null, while
        // updateEvent sends the existing id, the only difference between the two bodies.
        val res = api.createEvent(
            body = CalendarEventRequest(
                id = null,
                title = title,
                description = description,
                event_date = eventDate,
                start_time = startTime,
                end_time = endTime,
            )
        )
        return if (res.isSuccessful && res.body() != null) {
            Result.success(res.body()!!.event)
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    suspend fun updateEvent(
        id: Int,
        title: String,
        description: String?,
        eventDate: String,
        startTime: String?,
        endTime: String?,
    ): Result<CalendarEvent> {
        val res = api.updateEvent(
            body = CalendarEventRequest(
                id = id,
                title = title,
                description = description,
                event_date = eventDate,
                start_time = startTime,
                end_time = endTime,
            )
        )
        return if (res.isSuccessful && res.body() != null) {
            Result.success(res.body()!!.event)
        } else {
            Result.failure(Exception(parseApiError(res.errorBody()?.string())))
        }
    }

    suspend fun deleteEvent(id: Int): Result<Unit> {
        val res = api.deleteEvent(body = DeleteEventRequest(id = id))
        // Unlike the other methods, success needs only a successful status; any response body is
        // ignored.
        return if (res.isSuccessful) Result.success(Unit)
        else Result.failure(Exception(parseApiError(res.errorBody()?.string())))
    }
}
