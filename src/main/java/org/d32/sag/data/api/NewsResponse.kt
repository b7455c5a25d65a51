package org.d32.sag.data.api

import kotlinx.serialization.Serializable

/** `top-headlines` 응답. */
@Serializable
data class NewsResponse(
    val articles: List<NewsHeadline> = emptyList(),
)
