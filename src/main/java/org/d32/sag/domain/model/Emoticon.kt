/*
 * Serializable emoticon record; when decoded input omits them, group_name falls back to "기본" and
 * the creator and creation fields to null.
 */
package org.d32.sag.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Emoticon(
    val id: Int,
    val name: String,
    val group_name: String? = "기본",
    val image_url: String,
    val created_by: Int? = null,
    val creator_name: String? = null,
    val created_at: String? = null
)
