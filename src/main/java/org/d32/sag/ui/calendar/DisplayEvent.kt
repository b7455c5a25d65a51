package org.d32.sag.ui.calendar

import androidx.compose.ui.graphics.Color
import org.d32.sag.domain.model.CalendarEvent

/** An event paired with the colour it is drawn in and whether it belongs to the current user. */
internal data class DisplayEvent(
    val event: CalendarEvent,
    val color: Color,
    val mine: Boolean,
)
