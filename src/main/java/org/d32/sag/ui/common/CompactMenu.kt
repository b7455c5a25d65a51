/*
 * Shows a small focusable popup of labeled actions only while expanded is true. The caller owns
 * that flag and must clear it in onDismiss, which runs for a tap outside and also for every item
 * tap. Items are drawn in list order in a fixed-width column.
 */
package org.d32.sag.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * 작은 팝업 메뉴. [items] 는 (글자, 동작) 쌍이며, 항목을 누르면 메뉴를 닫은 뒤 그 동작을 실행한다.
 * [alignment] 는 부모 영역 안에서 메뉴가 붙는 위치다.
 */
@Composable
fun CompactMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    items: List<Pair<String, () -> Unit>>,
    alignment: Alignment,
) {
    // Returning early removes the Popup from composition, which is how the menu closes once the
    // caller flips expanded.
    if (!expanded) return
    Popup(
        alignment = alignment,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 6.dp,
        ) {
            // The width is fixed at 160dp, so long labels wrap onto more lines instead of widening
            // the menu.
            Column(Modifier.width(160.dp).padding(vertical = 4.dp)) {
                items.forEach { (label, action) ->
                    Text(
                        label,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Dismissing first means the caller's flag is already cleared when
                                // the action runs, even if the action opens something else.
                                onDismiss()
                                action()
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }
            }
        }
    }
}
