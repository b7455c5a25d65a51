package org.d32.sag.data.api

import kotlinx.serialization.Serializable

/** `netflix_top10.php` 응답: 영화([films])와 시리즈([tv]) 순위. */
@Serializable
data class NetflixTop10Response(
    val films: List<NetflixTitle> = emptyList(),
    val tv: List<NetflixTitle> = emptyList(),
)
