package org.d32.sag.data.api

import kotlinx.serialization.Serializable

/** 뉴스 헤드라인 한 줄. */
@Serializable
data class NewsHeadline(
    val title: String,
    val source: String? = null,
)
