/*
 * Renders a comment composer row whose text lives in a caller-owned MutableState, which the field,
 * the send button and sendComment all read and write. Typing writes straight into that state. The
 * send button calls sendComment, which passes the text to the view model's addComment and, in its
 * callback, empties the state and clears focus. The button's enabled flag and its icon both come
 * from the current text and vm.isSubmittingComment, so a blank draft or a running submission
 * disables sending.
 */
package org.d32.sag.ui.board

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Comment input row of the board detail screen: a text field and a send button
 * that submits the comment, then clears the field and the focus.
 */
internal class ChatBoardDetailRowContent(
    private val muted: Color,
    private val onBg: Color,
    private val bg: Color,
    private val accent: Color,
    private val vm: ChatBoardDetailViewModel,
    private val focusManager: FocusManager,
    private val commentText: MutableState<String>,
) {

    private fun sendComment() {
        val textToSend = commentText.value
        // Repeats the button's enabled check, so a call made during a running submission or with
        // whitespace-only text such as "   " returns without posting.
        if (textToSend.isBlank() || vm.isSubmittingComment) {
            return
        }

        // The field is emptied only inside the callback handed to addComment, so the draft stays
        // in place until addComment invokes it.
        vm.addComment(textToSend) {
            commentText.value = ""
            focusManager.clearFocus()
        }
    }

    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Read once per composition so the field value, the enabled flag and the icon tint all
            // use the same text.
            val text = commentText.value
            val outlinedTextFieldShape = RoundedCornerShape(20.dp)
            val outlinedTextFieldColors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = onBg,
                unfocusedTextColor = onBg,
                focusedContainerColor = bg,
                unfocusedContainerColor = bg,
                focusedBorderColor = accent,
                unfocusedBorderColor = muted.copy(alpha = 0.5f),
            )
            // Multi-line but capped at four visible lines; weight(1f) gives it all the width the
            // spacer and button leave over.
            OutlinedTextField(
                value = text,
                onValueChange = remember { { commentText.value = it } },
                modifier = Modifier.weight(1f),
                placeholder = { CommentFieldPlaceholder(muted = muted) },
                singleLine = false,
                maxLines = 4,
                shape = outlinedTextFieldShape,
                colors = outlinedTextFieldColors,
            )

            Spacer(Modifier.width(8.dp))

            IconButton(
                onClick = remember(vm, focusManager) { ::sendComment },
                enabled = text.isNotBlank() && !vm.isSubmittingComment,
            ) {
                SendCommentIcon(
                    isSubmitting = vm.isSubmittingComment,
                    accent = accent,
                    muted = muted,
                    text = text,
                )
            }
        }
    }
}

@Composable
private fun CommentFieldPlaceholder(muted: Color) {
    Text("댓글을 입력하세요", color = muted)
}

/** The send icon, or a small spinner while a comment is being submitted. */
@Composable
private fun SendCommentIcon(isSubmitting: Boolean, accent: Color, muted: Color, text: String) {
    // The icon gets no spinning flag of its own, so it shows the spinner whenever the view model
    // reports a submission in progress.
    if (isSubmitting) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
    } else {
        // Accent tint only for non-blank text; blank text such as "  " gets the muted tint,
        // matching the disabled button.
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "전송", tint = if (text.isNotBlank()) accent else muted)
    }
}
