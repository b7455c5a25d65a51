/*
 * Holds six preset chat palettes and a lookup, chatColorsFor, that returns the preset whose id
 * matches exactly, or the first (purple) preset when none does, so an unknown or empty id still
 * gives a usable palette. LocalChatColors also defaults to that first preset. Chat composables
 * read colors through the getters at the bottom, and each getter reads LocalChatColors.current.
 * They therefore follow whatever palette the nearest CompositionLocalProvider supplies, typically
 * one from chatColorsFor, and show purple when no provider is above them.
 */
package org.d32.sag.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * 사전 정의된 채팅 테마 6종. 첫 번째 (purple) 이 기본값.
 */
val CHAT_THEME_PRESETS: List<ChatColors> = listOf(
    ChatColors(
        id = "purple", displayName = "퍼플",
        bg = Color(0xFF120E1E),
        surface = Color(0xFF1C1530),
        bubbleMine = Color(0xFF6D3DE8),
        bubbleOther = Color(0xFF3D2E64),
        onBg = Color(0xFFF2EEFB),
        muted = Color(0xFFA79BC4),
        accent = Color(0xFF9D6FFF),
    ),
    ChatColors(
        id = "midnight", displayName = "미드나잇",
        bg = Color(0xFF0A0F1E),
        surface = Color(0xFF141C30),
        bubbleMine = Color(0xFF2E5CE8),
        bubbleOther = Color(0xFF223056),
        onBg = Color(0xFFEDF1FB),
        muted = Color(0xFF93A2C4),
        accent = Color(0xFF5C8DFF),
    ),
    ChatColors(
        id = "rose", displayName = "로즈",
        bg = Color(0xFF1E0E14),
        surface = Color(0xFF301522),
        bubbleMine = Color(0xFFE83D7D),
        bubbleOther = Color(0xFF642E45),
        onBg = Color(0xFFFBEEF3),
        muted = Color(0xFFC49BAE),
        accent = Color(0xFFFF6FA8),
    ),
    ChatColors(
        id = "emerald", displayName = "에메랄드",
        bg = Color(0xFF0A1A14),
        surface = Color(0xFF12281F),
        bubbleMine = Color(0xFF14B87C),
        bubbleOther = Color(0xFF1F4A38),
        onBg = Color(0xFFE9FBF3),
        muted = Color(0xFF8FC4AB),
        accent = Color(0xFF35D99C),
    ),
    ChatColors(
        id = "sunset", displayName = "선셋",
        bg = Color(0xFF1E120A),
        surface = Color(0xFF301F12),
        bubbleMine = Color(0xFFE8703D),
        bubbleOther = Color(0xFF64402E),
        onBg = Color(0xFFFBF0E9),
        muted = Color(0xFFC4A18F),
        accent = Color(0xFFFF9A5C),
    ),
    ChatColors(
        id = "slate", displayName = "슬레이트",
        bg = Color(0xFF121316),
        surface = Color(0xFF1E2024),
        bubbleMine = Color(0xFF4D5866),
        bubbleOther = Color(0xFF2E3238),
        onBg = Color(0xFFF0F1F3),
        muted = Color(0xFF9AA1AA),
        accent = Color(0xFF7C8896),
    ),
)

/** themeId 에 해당하는 팔레트를 찾아준다. 매치 안 되면 첫 번째 (purple) 로 폴백. */
fun chatColorsFor(id: String): ChatColors =
    CHAT_THEME_PRESETS.firstOrNull { it.id == id } ?: CHAT_THEME_PRESETS.first()

/** CompositionLocal — 채팅 화면 어디서든 현재 테마 색상을 읽어갈 수 있다. */
val LocalChatColors: ProvidableCompositionLocal<ChatColors> = compositionLocalOf { CHAT_THEME_PRESETS.first() }

// 편의 접근자 — composable 안에서 한 줄로 쓸 수 있게
val ChatBg: Color @Composable get() = LocalChatColors.current.bg
/**
 * Like ChatBg, each getter here reads LocalChatColors.current on every access, so it can only be
 * used from composable code, and a composable that uses it is recomposed when the provided palette
 * changes.
 */
val ChatSurface: Color @Composable get() = LocalChatColors.current.surface
val ChatBubbleMine: Color @Composable get() = LocalChatColors.current.bubbleMine
val ChatBubbleOther: Color @Composable get() = LocalChatColors.current.bubbleOther
val ChatOnBg: Color @Composable get() = LocalChatColors.current.onBg
val ChatMuted: Color @Composable get() = LocalChatColors.current.muted
/**
 * For example, if a screen provides chatColorsFor("midnight"), ChatAccent returns 0xFF5C8DFF; if
 * it provides chatColorsFor("x"), it returns purple's 0xFF9D6FFF.
 */
val ChatAccent: Color @Composable get() = LocalChatColors.current.accent
