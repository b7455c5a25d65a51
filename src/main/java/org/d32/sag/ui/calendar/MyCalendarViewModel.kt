/*
 * Holds one calendar month's screen state as Compose-observable properties that only this class
 * writes: the shown month, its events, a loading flag and the last error. goToMonth sets the month
 * and reloads, and load fetches that month's events through a year-month string. Create, update
 * and delete each call the repository. On success they reload the current month and then run the
 * caller's onDone; on failure they only set errorMessage.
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

class MyCalendarViewModel(private val repository: CalendarRepository) : ViewModel() {

    var month by mutableStateOf(YearMonth.now())
        private set
    var events by mutableStateOf<List<CalendarEvent>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Tracks only the latest load; create, update and delete launch separately and are never
     * cancelled through it.
     */
    private var loadJob: Job? = null

    fun goToMonth(target: YearMonth) {
        month = target
        load()
    }

    /**
     * On failure, events keep their previous list and only errorMessage changes; it is cleared
     * only by a later success. A load still running is cancelled, so an earlier month's reply
     * can't land after this one.
     */
    fun load() {
        // Set before cancelling because a job cancelled mid-fetch never reaches its own isLoading
        // = false; the replacing job clears the flag instead.
        isLoading = true
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            repository.myEvents(monthParam()).fold(
                onSuccess = {
                    events = it
                    errorMessage = null
                },
                onFailure = { errorMessage = it.message },
            )
            isLoading = false
        }
    }

    fun createEvent(title: String, description: String?, date: String, startTime: String?, endTime: String?, onDone: () -> Unit) {
        viewModelScope.launch {
            // load() only starts the reload, so onDone runs before the new events arrive. onDone
            // is skipped entirely on failure.
            repository.createEvent(title, description, date, startTime, endTime).fold(
                onSuccess = { load(); onDone() },
                onFailure = { errorMessage = it.message },
            )
        }
    }

    fun updateEvent(id: Int, title: String, description: String?, date: String, startTime: String?, endTime: String?, onDone: () -> Unit) {
        viewModelScope.launch {
            repository.updateEvent(id, title, description, date, startTime, endTime).fold(
                onSuccess = { load(); onDone() },
                onFailure = { errorMessage = it.message },
            )
        }
    }

    fun deleteEvent(id: Int, onDone: () -> Unit) {
        viewModelScope.launch {
            repository.deleteEvent(id).fold(
                onSuccess = { load(); onDone() },
                onFailure = { errorMessage = it.message },
            )
        }
    }

    /**
     * Pads the year to four digits and the month to two, so month 3 is written as "03".
     */
    private fun monthParam(): String = "%04d-%02d".format(month.year, month.monthValue)
}
