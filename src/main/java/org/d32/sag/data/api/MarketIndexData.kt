/*
 * Holds one market index quote, keeping price and change figures as unparsed strings.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

/**
 * Because localTradedAt defaults to null, JSON without that key still decodes.
 */
@Serializable
data class MarketIndexData(
    val closePriceRaw: String,
    val compareToPreviousClosePriceRaw: String,
    val fluctuationsRatioRaw: String,
    val compareToPreviousPrice: PreviousPriceDirection,
    val marketStatus: String,
    val localTradedAt: String? = null
)
