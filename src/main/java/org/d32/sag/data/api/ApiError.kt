package org.d32.sag.data.api

import kotlinx.serialization.json.Json

private val errorJson = Json { ignoreUnknownKeys = true }

/**
 * 에러 응답 본문의 {"error": "..."} 에서 메시지를 뽑아낸다.
 * 본문이 없거나 형식이 다르면 [fallback] 을 돌려준다.
 */
fun parseApiError(body: String?, fallback: String = "알 수 없는 오류가 발생했습니다."): String {
    if (body.isNullOrBlank()) return fallback
    // Malformed JSON or a body without a usable error field yields fallback instead of throwing.
    return runCatching { errorJson.decodeFromString<ErrorResponse>(body).error }
        .getOrNull()
        ?: fallback
}
