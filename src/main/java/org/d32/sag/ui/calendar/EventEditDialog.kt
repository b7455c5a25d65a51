package org.d32.sag.ui.calendar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.LocalDate
import org.d32.sag.domain.model.CalendarEvent

/**
 * Creates an event on [date] or edits [existingEvent]. A blank title keeps the save button
 * disabled; blank description and times are passed on as null. [onDelete] is null for a new event.
 */
@Composable
fun EventEditDialog(
    date: LocalDate,
    existingEvent: CalendarEvent?,
    onDismiss: () -> Unit,
    onSave: (title: String, description: String?, startTime: String?, endTime: String?) -> Unit,
    onDelete: (() -> Unit)?,
) {
    var title by remember { mutableStateOf(existingEvent?.title.orEmpty()) }
    var description by remember { mutableStateOf(existingEvent?.description.orEmpty()) }
    // Stored times may carry seconds ("09:30:00"); the fields show "HH:MM".
    var startTime by remember { mutableStateOf(existingEvent?.start_time?.take(5).orEmpty()) }
    var endTime by remember { mutableStateOf(existingEvent?.end_time?.take(5).orEmpty()) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existingEvent == null) "일정 추가 ($date)" else "일정 수정 ($date)") },
        text = {
            Column {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("제목") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("메모") },
                )
                OutlinedTextField(
                    value = startTime,
                    onValueChange = { startTime = it },
                    label = { Text("시작 시간 (HH:MM)") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = endTime,
                    onValueChange = { endTime = it },
                    label = { Text("종료 시간 (HH:MM)") },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        title.trim(),
                        description.trim().ifBlank { null },
                        startTime.trim().ifBlank { null },
                        endTime.trim().ifBlank { null },
                    )
                },
                enabled = title.isNotBlank(),
            ) { Text("저장") }
        },
        dismissButton = {
            Row {
                if (onDelete != null) {
                    TextButton(onClick = onDelete) { Text("삭제", color = MaterialTheme.colorScheme.error) }
                }
                TextButton(onClick = onDismiss) { Text("취소") }
            }
        },
    )
}
