/*
 * Serializable wrapper holding a list of CalendarEvent under the key events.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.CalendarEvent

@Serializable
data class CalendarEventsResponse(val events: List<CalendarEvent>)
