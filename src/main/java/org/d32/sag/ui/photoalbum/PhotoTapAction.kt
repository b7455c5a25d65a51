/*
 * Handles a tap on a grid photo. In selection mode the tap toggles the photo's id in the selected
 * set. Otherwise, a video is opened through an ACTION_VIEW intent, and any other attachment has
 * its URL put into fullScreenUrl.
 */
package org.d32.sag.ui.photoalbum

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import org.d32.sag.domain.model.ChatPhoto

internal class PhotoTapAction(
    private val isSelected: Boolean,
    private val photo: ChatPhoto,
    private val itemScope: LazyGridItemScope,
    private val selectionMode: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedIds: androidx.compose.runtime.MutableState<Set<Int>>,
    private val context: android.content.Context,
    private val fullScreenUrl: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        when {
            // isSelected is fixed when the action is built, so the toggle follows the selection as
            // it stood at that composition.
            selectionMode.value -> selectedIds.value =
                if (isSelected) selectedIds.value - photo.id
                else selectedIds.value + photo.id
            photo.attachment_type == "video" ->
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(photo.attachment_url))) }
            else -> fullScreenUrl.value = photo.attachment_url
        }
    }
}
