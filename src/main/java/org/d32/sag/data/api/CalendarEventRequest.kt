/*
 * Serializable calendar event payload.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

/**
 * Only title and event_date have no defaults; every other field defaults to null.
 */
@Serializable
data class CalendarEventRequest(
    val id: Int? = null,
    val title: String,
    val description: String? = null,
    val event_date: String,
    val start_time: String? = null,
    val end_time: String? = null
)
