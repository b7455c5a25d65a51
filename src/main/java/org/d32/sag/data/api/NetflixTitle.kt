package org.d32.sag.data.api

import kotlinx.serialization.Serializable

/** One row of the top-10: [rank] and [title]. */
@Serializable
data class NetflixTitle(val rank: Int, val title: String)
