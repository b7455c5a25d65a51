package org.d32.sag.ui.theme

import androidx.compose.ui.graphics.Color

// 기본 보라 톤 (Material colorScheme 용).
val Purple40 = Color(0xFF6D3DE8)
/**
 * The 80 tones feed DarkColors and the 40 tones feed LightColors.
 */
val Purple80 = Color(0xFFCFBCFF)
val PurpleGrey40 = Color(0xFF5D5768)
val PurpleGrey80 = Color(0xFFC8C0D9)

// 싫어요 등 경고 표시용 빨강.
val ErrorRed = Color(0xFFFF5C6C)
