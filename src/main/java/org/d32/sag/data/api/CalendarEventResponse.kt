/*
 * Serializable wrapper around a single CalendarEvent.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.CalendarEvent

/**
 * The serialized form nests the event under the key event.
 */
@Serializable
data class CalendarEventResponse(
    val event: CalendarEvent
)
