/*
 * Builds the photo album's top-bar buttons from shared Compose state. In selection mode it shows a
 * lock toggle that moves the selected photos into or out of the secret album, and a delete button
 * that only raises a confirmation flag; both are disabled while nothing is selected. Outside
 * selection mode it shows a secret-album button, which opens either the enter-password or the
 * set-password dialog, and a Select button. All effects go through the passed MutableState holders
 * and the SecretAlbumStore.
 */
package org.d32.sag.ui.photoalbum

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.d32.sag.data.local.SecretAlbumStore
import org.d32.sag.domain.model.ChatPhoto

// Moves the selected photos into or out of the secret album, then leaves selection mode.
private fun toggleSecret(
    secretStore: SecretAlbumStore,
    peerId: Int,
    showingSecret: androidx.compose.runtime.MutableState<Boolean>,
    selectedIds: androidx.compose.runtime.MutableState<Set<Int>>,
    secretIds: androidx.compose.runtime.MutableState<Set<Int>>,
    selectionMode: androidx.compose.runtime.MutableState<Boolean>
) {
    // The direction depends on which album is showing: the secret view removes the selection, the
    // normal view adds it, always for this peerId.
    if (showingSecret.value) secretStore.removeFromSecret(peerId, selectedIds.value)
    else secretStore.addToSecret(peerId, selectedIds.value)
    // Reloads the secret ids from the store after the change, so the shared state matches what the
    // store now holds instead of being patched locally.
    secretIds.value = secretStore.secretIds(peerId)
    // Runs last, after the store call has read selectedIds.value and secretIds has been refreshed.
    exitSelection(selectionMode, selectedIds)
}

private fun requestSecretAccess(
    secretStore: SecretAlbumStore,
    peerId: Int,
    passwordError: androidx.compose.runtime.MutableState<String?>,
    showEnterPasswordDialog: androidx.compose.runtime.MutableState<Boolean>,
    showSetPasswordDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    // Clears any earlier password error so the dialog that opens next shows no stale message.
    passwordError.value = null
    // A peer with a stored password gets the entry dialog; a peer without one gets the dialog that
    // sets a password first.
    if (secretStore.hasPassword(peerId)) showEnterPasswordDialog.value = true
    else showSetPasswordDialog.value = true
}

/**
 * Holds the caller's state holders rather than their values; invoke reads them during composition,
 * so the buttons recompose when they change.
 */
internal class PhotoAlbumTopBarActions(
    private val secretStore: SecretAlbumStore,
    private val peerId: Int,
    private val displayedPhotos: List<ChatPhoto>,
    private val selectionMode: androidx.compose.runtime.MutableState<Boolean>,
    private val showingSecret: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedIds: androidx.compose.runtime.MutableState<Set<Int>>,
    private val secretIds: androidx.compose.runtime.MutableState<Set<Int>>,
    private val onBg: androidx.compose.ui.graphics.Color,
    private val confirmDelete: androidx.compose.runtime.MutableState<Boolean>,
    private val passwordError: androidx.compose.runtime.MutableState<String?>,
    private val showEnterPasswordDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showSetPasswordDialog: androidx.compose.runtime.MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            if (selectionMode.value) {
                IconButton(
                    onClick = { toggleSecret(secretStore, peerId, showingSecret, selectedIds, secretIds, selectionMode) },
                    enabled = selectedIds.value.isNotEmpty()
                ) {
                    Icon(
                        imageVector = if (showingSecret.value) Icons.Default.LockOpen else Icons.Default.Lock,
                        contentDescription = if (showingSecret.value) "Remove from Secret Album" else "Move to Secret Album",
                        tint = onBg
                    )
                }
                // Nothing is deleted here; the tap only sets confirmDelete to true.
                IconButton(
                    onClick = { confirmDelete.value = true },
                    enabled = selectedIds.value.isNotEmpty()
                ) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Delete",
                        tint = onBg
                    )
                }
            } else {
                // The lock entry is hidden while the secret album is already being shown.
                if (!showingSecret.value) {
                    IconButton(
                        onClick = { requestSecretAccess(secretStore, peerId, passwordError, showEnterPasswordDialog, showSetPasswordDialog) }) {
                        Icon(
                            imageVector = Icons.Default.Lock,
                            contentDescription = "Secret Album",
                            tint = onBg
                        )
                    }
                }
                // Select appears only when displayedPhotos is non-empty, so selection mode can't
                // be entered from an empty album.
                if (displayedPhotos.isNotEmpty()) {
                    TextButton(onClick = { selectionMode.value = true }) {
                        Text("Select", color = onBg)
                    }
                }
            }
        }
    }
}
