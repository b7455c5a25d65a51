/*
 * Serializable latitude and longitude pair; accuracy_m may be omitted and then defaults to null.
 */
package org.d32.sag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LogLocationRequest(
    val latitude: Double,
    val longitude: Double,
    val accuracy_m: Float? = null
)
