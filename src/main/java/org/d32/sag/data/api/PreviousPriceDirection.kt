package org.d32.sag.data.api

import kotlinx.serialization.Serializable

/**
 * 전일 대비 방향. [name] 은 RISING, UPPER_LIMIT, EVEN, FALLING, LOWER_LIMIT 중 하나.
 */
@Serializable
data class PreviousPriceDirection(
    val name: String,
)
