/*
 * Shows a month calendar that puts the user's own events and one peer's events side by side, and
 * lets the user add, edit and delete only their own. The view model holds the month and two event
 * lists and loads them once when the screen enters composition. Those lists feed two derived
 * values: a per-date color map for the grid dots and a filtered, time-sorted list for the selected
 * day. The add button opens EventEditDialog empty, and tapping an own event opens it for editing.
 * Save and delete go to the view model with a callback that closes the dialog.
 */
package org.d32.sag.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

// 상대방 일정 전용 색상
private val PEER_EVENT_COLOR = Color(0xFFFF9F45)

/**
 * Screen state lives in three remembered locals. editingEvent decides whether the dialog creates
 * or updates, so the add button must clear it before opening the dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatCalendarScreen(
    container: AppContainer,
    peerId: Int,
    peerName: String,
    onBack: () -> Unit,
) {
    // viewModel returns the instance already held by the current ViewModelStoreOwner when there is
    // one. This factory therefore runs only the first time, capturing the repository and peerId at
    // that moment.
    val vm: ChatCalendarViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChatCalendarViewModel(container.calendarRepository, peerId) as T
    })

    // remember, not rememberSaveable, keeps these values across recompositions only. Leaving
    // composition or a configuration change resets the selection to today and closes the dialog.
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    var showEventDialog by remember { mutableStateOf(false) }
    // A null value means the dialog creates a new event, and no delete action is offered. A
    // non-null value is the own event being edited.
    var editingEvent by remember { mutableStateOf<CalendarEvent?>(null) }

    // The theme flag is read once per entry into composition. Changing the setting while this
    // screen is shown has no effect until it is recomposed from scratch.
    val darkTheme = remember { container.appSettings.darkChatTheme }
    ThemedStatusBar(darkTheme)
    // In the dark theme the fixed chat palette is used; otherwise each role maps to the Material
    // color scheme.
    val bg     = if (darkTheme) ChatBg       else MaterialTheme.colorScheme.background
    val onBg   = if (darkTheme) ChatOnBg     else MaterialTheme.colorScheme.onBackground
    val muted  = if (darkTheme) ChatMuted    else MaterialTheme.colorScheme.outline
    val accent = if (darkTheme) ChatAccent   else MaterialTheme.colorScheme.primary
    val rowBg  = if (darkTheme) ChatSurface  else MaterialTheme.colorScheme.surface

    val snackbarHostState = remember { SnackbarHostState() }
    // The effect is keyed on the message text. A new message cancels any snackbar still showing
    // and shows the new one. The same text set again does not change the key, so it is not shown a
    // second time.
    LaunchedEffect(vm.errorMessage) {
        vm.errorMessage?.let { snackbarHostState.showSnackbar(it) }
    }

    // The Unit key runs the load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // The map is rebuilt only when either list or the accent changes. Own events come first in the
    // pair list, and peer events follow in PEER_EVENT_COLOR.
    val eventColorsByDate = remember(vm.myEvents, vm.peerEvents, accent) {
        buildEventColorMap(
            vm.myEvents.map   { it.event_date to accent } +
            vm.peerEvents.map { it.event_date to PEER_EVENT_COLOR },
        )
    }
    // Each event's date string is parsed. Any string that fails to parse becomes null, never
    // equals selectedDate, and is silently left out of the day list. Sorting compares start_time
    // as text, with null as "". All-day events therefore come first, as in "" < "09:00" < "13:30",
    // and the order matches clock order only when times share a fixed-width format.
    val dayEvents = remember(vm.myEvents, vm.peerEvents, selectedDate, accent) {
        (vm.myEvents.map   { DisplayEvent(it, accent,           mine = true)  } +
         vm.peerEvents.map { DisplayEvent(it, PEER_EVENT_COLOR, mine = false) })
            .filter { item ->
                runCatching { LocalDate.parse(item.event.event_date) }.getOrNull() == selectedDate
            }
            .sortedBy { it.event.start_time ?: "" }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("놀러갈날 정해봐!", fontWeight = FontWeight.Bold, color = onBg, fontSize = 24.sp)
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "뒤로",
                            tint = onBg,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = bg,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { editingEvent = null; showEventDialog = true },
                containerColor = accent,
                contentColor   = if (darkTheme) ChatBg else Color.White,
            ) { Icon(Icons.Default.Add, contentDescription = "일정 추가") }
        },
        containerColor = bg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
        ) {
            // The legend uses the same two colors as the grid dots and the list rows, so the
            // colors read as "mine" versus the peer.
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.padding(bottom = 8.dp),
            ) {
                LegendDot(accent,           "나",      onBg)
                LegendDot(PEER_EVENT_COLOR, peerName,  onBg)
            }

            // The month arrows change only the view model's month. selectedDate is left alone, so
            // the day list can show a date outside the visible month.
            CalendarMonthGrid(
                yearMonth       = vm.month,
                selectedDate    = selectedDate,
                eventColorsByDate = eventColorsByDate,
                accent          = accent,
                onBg            = onBg,
                muted           = muted,
                onDateClick     = { selectedDate = it },
                onPrevMonth     = { vm.goToMonth(vm.month.minusMonths(1)) },
                onNextMonth     = { vm.goToMonth(vm.month.plusMonths(1)) },
            )

            // rowBg is used as the divider color, so in the dark theme the line matches the
            // surface tone.
            HorizontalDivider(
                modifier  = Modifier.padding(vertical = 12.dp),
                color     = rowBg,
            )

            // An empty list, including a day whose events all had unparseable dates, shows a
            // centered placeholder instead of the list.
            if (dayEvents.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("일정이 없습니다.", color = muted) }
            } else {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // The key joins ownership and id, so an own event and a peer event with the
                    // same id stay distinct, for example "true-5" and "false-5".
                    items(
                        count = dayEvents.size,
                        key = { i ->
                            dayEvents[i].let { "${it.mine}-${it.event.id}" }
                        },
                    ) { i ->
                        val item = dayEvents[i]
                        // prevKey is only checked for null, which puts a divider above every row
                        // except the first.
                        val prevKey = if (i > 0)
                            dayEvents[i - 1].let { "${it.mine}-${it.event.id}" }
                        else null
                        Column {
                            if (prevKey != null)
                                // A thickness of 0.dp is passed, so this divider occupies no
                                // height.
                                HorizontalDivider(thickness = 0.dp, color = rowBg)
                            ListItem(
                                colors = ListItemDefaults.colors(containerColor = bg),
                                modifier = Modifier.clickable {
                                    // Only own events open the editor; tapping a peer event does
                                    // nothing.
                                    if (item.mine) {
                                        editingEvent = item.event
                                        showEventDialog = true
                                    }
                                },
                                leadingContent = {
                                    Box(
                                        modifier = Modifier
                                            .size(10.dp)
                                            .clip(CircleShape)
                                            .background(item.color),
                                    )
                                },
                                headlineContent = { Text(item.event.title, color = onBg) },
                                supportingContent = {
                                    Text(formatEventTime(item.event), color = muted)
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog's date is the selected day at open time. onDelete is null when creating, so
    // delete is offered only while editing.
    if (showEventDialog) {
        EventEditDialog(
            date        = selectedDate,
            existingEvent = editingEvent,
            onDismiss   = { showEventDialog = false },
            onSave      = { title, description, startTime, endTime ->
                val dateStr = selectedDate.toString()
                val target  = editingEvent
                if (target == null) {
                    // The date is sent as LocalDate.toString's ISO form, such as "2024-03-07". The
                    // dialog stays open until the view model calls the callback. The same applies
                    // to update and delete.
                    vm.createEvent(title, description, dateStr, startTime, endTime) {
                        showEventDialog = false
                    }
                } else {
                    // target holds a stable copy of editingEvent, so the id used is the one
                    // captured when save was pressed.
                    vm.updateEvent(target.id, title, description, dateStr, startTime, endTime) {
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

/**
 * A small colored dot followed by a label, aligned on their vertical centers.
 */
@Composable
private fun LegendDot(color: Color, label: String, textColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        // The leading space in the text is the only gap between the dot and the label.
        Text(
            text = " $label",
            color = textColor,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** The event's time range, or "종일" for an event without times. */
private fun formatEventTime(event: CalendarEvent): String =
    formatTimeRange(event.start_time, event.end_time) ?: "종일"
