/*
 * Holds one calendar event as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package org.d32.sag.domain.model

import kotlinx.serialization.Serializable

/**
 * The serializer uses these snake_case property names as field names, and fields with null
 * defaults may be absent when decoding.
 */
@Serializable
data class CalendarEvent(
    val id: Int,
    val user_id: Int? = null,
    val title: String,
    val description: String? = null,
    val event_date: String,
    val start_time: String? = null,
    val end_time: String? = null
)
