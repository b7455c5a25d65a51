/*
 * Draws one month as a Sunday-first calendar grid with a month-navigation header, and turns
 * date-string/color pairs into per-day colors for event dots. buildEventColorMap produces the map
 * that CalendarMonthGrid receives as eventColorsByDate and looks up for each day cell. The grid
 * keeps no state of its own. The shown month and the selected date come from the caller, and taps
 * on a day or an arrow go back through the callbacks, so the caller must update those values and
 * recompose for anything to change.
 */
package org.d32.sag.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth

/**
 * Groups colors by parsed date, keeping input order and duplicates within each day's list. Entries
 * whose string does not parse as an ISO yyyy-MM-dd date are skipped, so an empty or all-invalid
 * input yields an empty map.
 */
fun buildEventColorMap(entries: List<Pair<String, Color>>): Map<LocalDate, List<Color>> {
    val out = mutableMapOf<LocalDate, MutableList<Color>>()
    for ((dateStr, color) in entries) {
        // runCatching turns a parse exception into null, so one bad entry is dropped instead of
        // aborting the whole build.
        val date = runCatching { LocalDate.parse(dateStr) }.getOrNull() ?: continue
        out.getOrPut(date) { mutableListOf() }.add(color)
    }
    return out
}

@Composable
fun CalendarMonthGrid(
    yearMonth: YearMonth,
    selectedDate: LocalDate,
    eventColorsByDate: Map<LocalDate, List<Color>>,
    accent: Color,
    onBg: Color,
    muted: Color,
    onDateClick: (LocalDate) -> Unit,
    onPrevMonth: () -> Unit,
    onNextMonth: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrows only invoke the callbacks; the displayed month changes only when the
            // caller passes a new yearMonth.
            IconButton(onClick = onPrevMonth) {
                Text("<", color = onBg)
            }
            // The header shows the year, then the month number, each with a Korean unit suffix.
            Text(
                "${yearMonth.year}년 ${yearMonth.monthValue}월",
                color = onBg,
                style = MaterialTheme.typography.titleMedium,
            )
            IconButton(onClick = onNextMonth) {
                Text(">", color = onBg)
            }
        }

        Row(Modifier.fillMaxWidth()) {
            // Seven labels in Sunday-to-Saturday order, matching the column mapping used for
            // startOffset below.
            listOf("일", "월", "화", "수", "목", "금", "토").forEach { label ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Text(
                        label,
                        color = muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        Spacer(Modifier.height(4.dp))

        val firstDay = yearMonth.atDay(1)
        // Sunday-first layout: DayOfWeek.SUNDAY (7) maps to column 0
        val startOffset = firstDay.dayOfWeek.value % 7
        val daysInMonth = yearMonth.lengthOfMonth()
        val totalCells = startOffset + daysInMonth
        // Ceiling division to whole weeks: a 31-day month starting on Saturday has offset 6, 37
        // cells and (37+6)/7 = 6 rows, while one starting on Wednesday has 34 cells and 5 rows.
        val rows = (totalCells + 6) / 7

        for (row in 0 until rows) {
            Row(Modifier.fillMaxWidth()) {
                for (col in 0 until 7) {
                    val cellIndex = row * 7 + col
                    // Converts the grid slot to a day of the month; with offset 3, cells 0 to 2
                    // give -2 to 0 and stay blank, and cell 3 gives day 1.
                    val dayOrBlank = cellIndex - startOffset + 1
                    // Equal weight plus a square aspect ratio keep every cell, blank or not, the
                    // same size so the columns line up.
                    val cellModifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .padding(2.dp)
                    Box(cellModifier, contentAlignment = Alignment.Center) {
                        // Values outside the month render an empty box, which covers the leading
                        // blanks and the unused tail of the last row.
                        if (dayOrBlank in 1..daysInMonth) {
                            val day = yearMonth.atDay(dayOrBlank)
                            val isSelected = day == selectedDate
                            // Days absent from the map get an empty list and so show no dots.
                            val dots = eventColorsByDate[day] ?: emptyList()
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(1f)
                                    .clip(CircleShape)
                                    .background(if (isSelected) accent.copy(alpha = 0.25f) else Color.Transparent)
                                    .clickable(onClick = { onDateClick(day) }),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    text = "$dayOrBlank",
                                    color = if (isSelected) accent else onBg,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Spacer(Modifier.height(2.dp))
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // An invisible 4dp placeholder keeps the dot row's height
                                    // constant, so day numbers sit at the same height with or
                                    // without events.
                                    if (dots.isEmpty()) {
                                        Box(Modifier.size(4.dp))
                                    } else {
                                        // Identical colors collapse to one dot and at most three
                                        // are drawn, so five events in two colors show two dots.
                                        dots.distinct().take(3).forEach { color ->
                                            Box(
                                                Modifier
                                                    .size(4.dp)
                                                    .clip(CircleShape)
                                                    .background(color),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
