/*
 * Draws the body under the picker's tabs, using only the state and callbacks it is given. When
 * mainTab is 0 it shows optional group chips, then a spinner, a reload prompt or the emoticon
 * image grid. Any other value shows category chips over a grid of the chosen category's emojis.
 * The selected group and category come in as parameters and chip taps are reported back through
 * their callbacks, so the caller owns all selection state.
 */
package org.d32.sag.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.d32.sag.domain.model.Emoticon

/**
 * [EmojiPicker]의 탭 아래 내용. mainTab 0 = 이모티콘(탭하면 전송), 1 = 이모지(탭하면 입력).
 * Both kinds of tap close the picker through onDismiss after their callback.
 */
@Composable
internal fun EmojiPickerSheet(
    emoticonGroups: List<String>,
    isLoadingEmoticons: Boolean,
    emoticons: List<Emoticon>,
    filteredEmoticons: List<Emoticon>,
    onEmoticonSelected: (Emoticon) -> Unit,
    onReloadEmoticons: () -> Unit,
    onDismiss: () -> Unit,
    mainTab: Int,
    selectedEmoticonGroup: String,
    onEmoticonGroupSelected: (String) -> Unit,
    selectedCategoryIndex: Int,
    onCategorySelected: (Int) -> Unit,
    onEmojiSelected: (String) -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        // Any value other than 0 falls through to the emoji branch.
        if (mainTab == 0) {
            // 그룹이 둘 이상일 때만 그룹 칩을 보여 준다 (첫 칩은 "전체").
            if (emoticonGroups.isNotEmpty()) {
                // The code shows this row whenever the group list has any entry; chip selection is
                // decided by comparing strings with selectedEmoticonGroup.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    items(emoticonGroups) { group ->
                        FilterChip(
                            selected = group == selectedEmoticonGroup,
                            onClick = { onEmoticonGroupSelected(group) },
                            label = { Text(group, fontSize = 13.sp) }
                        )
                    }
                }
            }
            when {
                // The spinner shows only while nothing has loaded yet; if emoticons are already
                // present during a reload, the old grid stays in place.
                emoticons.isEmpty() && isLoadingEmoticons -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // 목록이 비었으면 다시 불러오기
                emoticons.isEmpty() -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Reached when loading has finished with an empty list; the button calls
                    // onReloadEmoticons, which the caller can use to force a fresh load.
                    Text("이모티콘이 없습니다", color = MaterialTheme.colorScheme.outline)
                    TextButton(onClick = onReloadEmoticons) { Text("다시 불러오기") }
                }
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(72.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(8.dp)
                ) {
                    // The grid draws filteredEmoticons while the empty checks look at emoticons,
                    // so a group that matches nothing gives an empty grid rather than the reload
                    // prompt. Keys use the emoticon id, so duplicate ids would fail.
                    items(filteredEmoticons, key = { it.id }) { emoticon ->
                        AsyncImage(
                            model = emoticon.image_url,
                            contentDescription = emoticon.name,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.padding(4.dp).aspectRatio(1f)
                                .clickable {
                                    onEmoticonSelected(emoticon)
                                    onDismiss()
                                }
                        )
                    }
                }
            }
        } else {
            // 카테고리 칩 + 선택된 카테고리의 이모지 격자
            LazyRow(
                contentPadding = PaddingValues(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Chips are matched by index, so selectedCategoryIndex refers to a position in
                // EMOJI_CATEGORIES.
                itemsIndexed(EMOJI_CATEGORIES) { index, category ->
                    FilterChip(
                        selected = index == selectedCategoryIndex,
                        onClick = { onCategorySelected(index) },
                        label = { Text(category.name, fontSize = 13.sp) }
                    )
                }
            }
            // selectedCategoryIndex must be a valid index into EMOJI_CATEGORIES; an out-of-range
            // value throws here.
            val category = EMOJI_CATEGORIES[selectedCategoryIndex]
            // Width-only fill, unlike the emoticon grid, so this grid takes the height left below
            // the chip row; 44dp cells fit several emojis per row.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(44.dp),
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(8.dp)
            ) {
                // No key is given, so items are tracked by position; repeated emoji strings in a
                // category are allowed.
                items(category.emojis) { emoji ->
                    Box(
                        Modifier.aspectRatio(1f).clickable {
                            onEmojiSelected(emoji)
                            onDismiss()
                        },
                        contentAlignment = Alignment.Center
                    ) { Text(emoji, fontSize = 26.sp) }
                }
            }
        }
    }
}
