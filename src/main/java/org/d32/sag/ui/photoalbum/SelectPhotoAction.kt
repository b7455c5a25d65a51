/*
 * Turns selection mode on if it is off and adds the photo's id to the selection; an id that is
 * already selected leaves the set unchanged.
 */
package org.d32.sag.ui.photoalbum

import org.d32.sag.domain.model.ChatPhoto

internal class SelectPhotoAction(
    private val photo: ChatPhoto,
    private val selectionMode: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedIds: androidx.compose.runtime.MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        if (!selectionMode.value) selectionMode.value = true
        selectedIds.value = selectedIds.value + photo.id
    }
}
