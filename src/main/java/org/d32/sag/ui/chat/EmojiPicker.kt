/*
 * Shows a dialog for picking either an emoticon from a list or an emoji, with two tabs at the top.
 * The function keeps the tab, emoticon group and emoji category selections as local state and
 * passes them, with the group-filtered emoticon list, to EmojiPickerSheet. The sheet reports
 * changes back through callbacks, and the group list and filtered list are recomputed from that
 * state.
 */
package org.d32.sag.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import org.d32.sag.domain.model.Emoticon

@Composable
fun EmojiPicker(
    emoticons: List<Emoticon> = emptyList(),
    isLoadingEmoticons: Boolean = false,
    onReloadEmoticons: () -> Unit = {},
    onDismiss: () -> Unit,
    onEmojiSelected: (String) -> Unit,
    onEmoticonSelected: (Emoticon) -> Unit = {}
) {
    var mainTab by remember { mutableIntStateOf(0) } // 0=이모티콘 탭
    // Only stored here and passed down, so the emoji category stays as it was when the user
    // switches tabs.
    var selectedCategoryIndex by remember { mutableIntStateOf(0) }

    // 이모티콘 그룹 목록 (group_name 기준 distinct)
    val emoticonGroups = remember(emoticons) {
        // A null or blank group_name becomes "기본", so emoticons with null and "" land in the same
        // group.
        val groups = emoticons.map { emoticon ->
            emoticon.group_name?.takeIf { it.isNotBlank() } ?: "기본"
        }.distinct()
        // With names ["A", null], groups is ["A", "기본"] and the result is ["전체", "A", "기본"]. A
        // single distinct group gives an empty list rather than a one-entry list.
        if (groups.size > 1) listOf("전체") + groups else emptyList()
    }
    // 선택된 그룹 이름
    var selectedEmoticonGroup by remember { mutableStateOf("전체") }

    // 필터링된 이모티콘 목록
    val filteredEmoticons = remember(emoticons, selectedEmoticonGroup) {
        // An empty group list means one group at most, so the full list is shown whatever group
        // name is stored.
        if (selectedEmoticonGroup == "전체" || emoticonGroups.isEmpty()) {
            emoticons
        } else {
            // Uses the same fallback as the grouping above, so the filter keys match the group
            // names offered for selection.
            emoticons.filter { (it.group_name?.takeIf { name -> name.isNotBlank() } ?: "기본") == selectedEmoticonGroup }
        }
    }

    // usePlatformDefaultWidth is off so the surface's 95% width is not capped by the platform's
    // default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.95f).height(520.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp
        ) {
            Column {
                TabRow(selectedTabIndex = mainTab) {
                    Tab(
                        selected = mainTab == 0,
                        onClick = { mainTab = 0 },
                        text = {
                            Text(
                                "이모티콘",
                                fontSize = 14.sp,
                                fontWeight = if (mainTab == 0) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1
                            )
                        }
                    )
                    Tab(
                        selected = mainTab == 1,
                        onClick = { mainTab = 1 },
                        text = { Text("이모지", fontSize = 14.sp, maxLines = 1) }
                    )
                }
                // Setters are passed as lambdas so that all selection state stays in this function
                // across recompositions of the sheet.
                EmojiPickerSheet(
                    emoticonGroups = emoticonGroups,
                    isLoadingEmoticons = isLoadingEmoticons,
                    emoticons = emoticons,
                    filteredEmoticons = filteredEmoticons,
                    onEmoticonSelected = onEmoticonSelected,
                    onReloadEmoticons = onReloadEmoticons,
                    onDismiss = onDismiss,
                    mainTab = mainTab,
                    selectedEmoticonGroup = selectedEmoticonGroup,
                    onEmoticonGroupSelected = { selectedEmoticonGroup = it },
                    selectedCategoryIndex = selectedCategoryIndex,
                    onCategorySelected = { selectedCategoryIndex = it },
                    onEmojiSelected = onEmojiSelected
                )
            }
        }
    }
}
