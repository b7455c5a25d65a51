/*
 * Wraps a serialized body whose required "photos" key holds a list of ChatPhoto.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable
import org.d32.sag.domain.model.ChatPhoto

@Serializable
data class MediaResponse(
    val photos: List<ChatPhoto>,
)
