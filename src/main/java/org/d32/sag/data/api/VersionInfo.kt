package org.d32.sag.data.api

import kotlinx.serialization.Serializable

/** `download/version.json` — 배포된 최신 버전. */
@Serializable
data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
)
