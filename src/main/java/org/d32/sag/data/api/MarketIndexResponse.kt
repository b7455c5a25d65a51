/*
 * Wraps a serialized body whose required "datas" key holds a MarketIndexData list; decoding fails
 * without it.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MarketIndexResponse(
    val datas: List<MarketIndexData>,
)
