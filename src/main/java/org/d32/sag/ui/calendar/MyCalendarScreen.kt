/*
 * Shows one month of calendar events with a list of the selected day's events below it, and opens
 * an editor dialog to create, update or delete an event. MyCalendarViewModel owns the loaded
 * events, the displayed month and any error message. The screen owns only the selected date and
 * the dialog state. Grid clicks change the selected date, which filters the list. List taps and
 * the add button both open the same dialog, and `editingEvent` decides whether saving creates or
 * updates.
 */
package org.d32.sag.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDate
import org.d32.sag.di.AppContainer
import org.d32.sag.domain.model.CalendarEvent
import org.d32.sag.ui.common.ThemedStatusBar
import org.d32.sag.ui.theme.ChatAccent
import org.d32.sag.ui.theme.ChatBg
import org.d32.sag.ui.theme.ChatMuted
import org.d32.sag.ui.theme.ChatOnBg
import org.d32.sag.ui.theme.ChatSurface

/**
 * Month grid plus per-day event list, with a FAB for adding events.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyCalendarScreen(
    container: AppContainer,
    onBack: () -> Unit,
) {
    // The factory runs only when no MyCalendarViewModel is already stored for this owner, so the
    // repository is handed over once and later recompositions reuse the same instance.
    val vm: MyCalendarViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // `modelClass` is ignored and a MyCalendarViewModel is always returned, hence the
            // unchecked cast.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MyCalendarViewModel(container.calendarRepository) as T
        },
    )

    // Starts on today's date and, being plain remembered state, resets to today if the screen
    // leaves composition.
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    var showEventDialog by remember { mutableStateOf(false) }
    // A null value means the dialog is in create mode; a non-null value is the event being edited.
    var editingEvent by remember { mutableStateOf<CalendarEvent?>(null) }

    // Theme tokens
    val darkTheme = remember { container.appSettings.darkChatTheme }
    // `darkTheme` above is remembered once, so a settings change is not reflected here until the
    // screen is composed anew.
    ThemedStatusBar(darkTheme)
    val bgColor: Color = if (darkTheme) ChatBg else MaterialTheme.colorScheme.background
    val onBgColor: Color = if (darkTheme) ChatOnBg else MaterialTheme.colorScheme.onBackground
    val mutedColor: Color = if (darkTheme) ChatMuted else MaterialTheme.colorScheme.outline
    val accentColor: Color = if (darkTheme) ChatAccent else MaterialTheme.colorScheme.primary
    val surfaceColor: Color = if (darkTheme) ChatSurface else MaterialTheme.colorScheme.surface

    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the message itself, so the same text set twice in a row shows no second snackbar,
    // and a new message cancels one that is still showing.
    LaunchedEffect(vm.errorMessage) {
        vm.errorMessage?.let { snackbarHostState.showSnackbar(it) }
    }

    // The `Unit` key runs the initial load once per composition entry, not on each recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // Every event date is paired with the same accent colour, and the map is rebuilt only when the
    // event list or the accent changes.
    val eventColors = remember(vm.events, accentColor) {
        buildEventColorMap(vm.events.map { it.event_date to accentColor })
    }

    // An `event_date` that is not an ISO date string parses to null, never equals `selectedDate`,
    // and so is silently left out of the day list.
    val dayEvents = remember(vm.events, selectedDate) {
        vm.events.filter {
            runCatching { LocalDate.parse(it.event_date) }.getOrNull() == selectedDate
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("내 일정", color = onBgColor) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                            tint = onBgColor,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgColor),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = {
                    editingEvent = null
                    showEventDialog = true
                },
                shape = CircleShape,
                containerColor = accentColor,
                contentColor = if (darkTheme) ChatOnBg else MaterialTheme.colorScheme.onPrimary,
            ) { Icon(Icons.Default.Add, contentDescription = null) }
        },
        containerColor = bgColor,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
        ) {
            // The month shown comes from the view model while `selectedDate` is local, so paging
            // months leaves the selection and its event list unchanged.
            CalendarMonthGrid(
                yearMonth = vm.month,
                selectedDate = selectedDate,
                eventColorsByDate = eventColors,
                accent = accentColor,
                onBg = onBgColor,
                muted = mutedColor,
                onDateClick = { selectedDate = it },
                onPrevMonth = { vm.goToMonth(vm.month.minusMonths(1)) },
                onNextMonth = { vm.goToMonth(vm.month.plusMonths(1)) },
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = surfaceColor,
            )

            // The empty-state text shows both for a day with no events and for a day whose events
            // all failed to parse.
            if (dayEvents.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "일정이 없습니다. 오른쪽 아래 + 버튼으로 추가하세요.",
                        color = mutedColor,
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Keys keep item identity stable across reloads, and LazyColumn rejects
                    // duplicate keys, so `id` must be unique within the day.
                    items(dayEvents, key = { it.id }) { event ->
                        EventListItem(
                            event = event,
                            bgColor = bgColor,
                            surfaceColor = surfaceColor,
                            onEdit = { editingEvent = it; showEventDialog = true },
                            onBgColor = onBgColor,
                            mutedColor = mutedColor,
                        )
                    }
                }
            }
        }
    }

    // Each save path passes a closing callback instead of closing the dialog itself, so whether
    // the dialog stays open depends on when the view model calls that callback.
    if (showEventDialog) {
        EventEditDialog(
            date = selectedDate,
            existingEvent = editingEvent,
            onDismiss = { showEventDialog = false },
            onSave = { title, description, startTime, endTime ->
                val dateStr = selectedDate.toString()
                val editing = editingEvent
                if (editing == null) {
                    vm.createEvent(title, description, dateStr, startTime, endTime) {
                        showEventDialog = false
                    }
                } else {
                    vm.updateEvent(editing.id, title, description, dateStr, startTime, endTime) {
                        showEventDialog = false
                    }
                }
            },
            onDelete = editingEvent?.let { ev ->
                { vm.deleteEvent(ev.id) { showEventDialog = false } }
            },
        )
    }
}

/** Formats "HH:MM ~ HH:MM" range string from optional start/end times; null if neither present. */
fun formatTimeRange(start: String?, end: String?): String? {
    // Returns null only when both ends are missing, so callers can skip the time line entirely.
    if (start == null && end == null) return null
    // `take(5)` keeps the "HH:MM" prefix, so a start of "09:30:00" becomes "09:30", and with an
    // end of "11:00:00" the result is "09:30 ~ 11:00".
    val startTime = start?.take(5)
    val endTime = end?.take(5)
    return when {
        startTime != null && endTime != null -> "$startTime ~ $endTime"
        startTime != null -> startTime
        else -> endTime
    }
}

/** One event of the chosen day; a tap opens it in the editor. */
@Composable
fun EventListItem(
    event: CalendarEvent,
    bgColor: Color,
    surfaceColor: Color,
    onEdit: (CalendarEvent) -> Unit,
    onBgColor: Color,
    mutedColor: Color,
) {
    // Modifier order matters here: the first background fills the 4dp vertical gap with the page
    // colour, the rounded surface and click area cover only the card inside that gap, and the 12dp
    // padding sits inside the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgColor)
            .padding(vertical = 4.dp)
            .background(surfaceColor, RoundedCornerShape(8.dp))
            .clickable { onEdit(event) }
            .padding(12.dp),
    ) {
        Text(event.title, color = onBgColor)
        formatTimeRange(event.start_time, event.end_time)?.let { Text(it, color = mutedColor) }
        // Null and whitespace-only descriptions are both left out.
        event.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = mutedColor) }
    }
}
