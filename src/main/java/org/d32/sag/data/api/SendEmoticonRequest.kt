/*
 * Serializable body of recipient, type and attachment URL; attachment name and reply id default to
 * null.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SendEmoticonRequest(
    val to: Int,
    val type: String,
    val attachment_url: String,
    val attachment_name: String? = null,
    val reply_to: Int? = null,
)
