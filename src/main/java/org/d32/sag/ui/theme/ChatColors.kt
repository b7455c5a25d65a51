package org.d32.sag.ui.theme

import androidx.compose.ui.graphics.Color

/** 채팅 컨텍스트에서 사용되는 색상 셋. */
data class ChatColors(
    val id: String,
    val displayName: String,
    val bg: Color,
    val surface: Color,
    val bubbleMine: Color,
    val bubbleOther: Color,
    val onBg: Color,
    val muted: Color,
    val accent: Color,
)
