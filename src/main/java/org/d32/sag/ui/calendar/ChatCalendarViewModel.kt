/*
 * Holds the visible month and the user's and peer's events for it as Compose state, which load()
 * fills from the repository using a year-month string. Moving to another month, and each
 * successful create, update or delete, ends in load(), so the lists are fetched again after each
 * change. Any failure writes its message to errorMessage. A new load cancels the one still
 * running.
 */
package org.d32.sag.ui.calendar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.YearMonth
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.d32.sag.data.repo.CalendarRepository
import org.d32.sag.domain.model.CalendarEvent

/**
 * Holds the state for the chat-scoped calendar: the visible month plus my events and the peer's
 * events for that month.
 */
class ChatCalendarViewModel(
    private val repository: CalendarRepository,
    private val peerId: Int,
) : ViewModel() {

    /** The month currently shown. */
    var month: YearMonth by mutableStateOf(YearMonth.now())
        private set

    var myEvents: List<CalendarEvent> by mutableStateOf(emptyList())
        private set

    var peerEvents: List<CalendarEvent> by mutableStateOf(emptyList())
        private set

    var isLoading: Boolean by mutableStateOf(false)
        private set

    var errorMessage: String? by mutableStateOf(null)
        private set

    /**
     * Only the newest load is kept here, so it can be cancelled when another starts.
     */
    private var loadJob: Job? = null

    /** Loads my events and the peer's events for the current month, in place of a load still running. */
    fun load() {
        isLoading = true
        // Cancelling first stops an older month's results from arriving later and overwriting the
        // month just requested.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val requestMonth = monthParam()
            // The two requests run one after the other in the same coroutine, not in parallel.
            val mine = repository.myEvents(requestMonth)
            val theirs = repository.peerEvents(peerId, requestMonth)
            // A failed request leaves that list holding what it had before.
            if (mine.isSuccess) myEvents = mine.getOrThrow()
            if (theirs.isSuccess) peerEvents = theirs.getOrThrow()
            // The first failing request decides the message.
            errorMessage =
                if (mine.isFailure) mine.exceptionOrNull()?.message else theirs.exceptionOrNull()?.message
            // A load that was cancelled never gets here; the load that replaced it sets this flag
            // instead.
            isLoading = false
        }
    }

    fun goToMonth(target: YearMonth) {
        month = target
        load()
    }

    fun createEvent(
        title: String,
        description: String?,
        date: String,
        startTime: String?,
        endTime: String?,
        onDone: () -> Unit,
    ) {
        viewModelScope.launch {
            repository
                .createEvent(title, description, date, startTime, endTime)
                .onSuccess {
                    // load() only launches a coroutine, so onDone runs before the new events have
                    // arrived.
                    load()
                    onDone()
                }
                .onFailure { errorMessage = it.message }
        }
    }

    fun updateEvent(
        id: Int,
        title: String,
        description: String?,
        date: String,
        startTime: String?,
        endTime: String?,
        onDone: () -> Unit,
    ) {
        viewModelScope.launch {
            repository
                .updateEvent(id, title, description, date, startTime, endTime)
                .onSuccess {
                    load()
                    onDone()
                }
                .onFailure { errorMessage = it.message }
        }
    }

    fun deleteEvent(id: Int, onDone: () -> Unit) {
        viewModelScope.launch {
            repository
                .deleteEvent(id)
                .onSuccess {
                    load()
                    onDone()
                }
                .onFailure { errorMessage = it.message }
        }
    }

    /**
     * Zero-padding gives year 987, month 7 as "0987-07".
     */
    private fun monthParam(): String = "%04d-%02d".format(month.year, month.monthValue)
}
