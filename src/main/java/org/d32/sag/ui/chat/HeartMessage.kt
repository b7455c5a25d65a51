/*
 * Counts code points from a fixed set, stopping at five, so null text counts zero. One match makes
 * containsHeart true and five make hasHeartCelebration true.
 */
package org.d32.sag.ui.chat

fun containsHeart(text: String?): Boolean = heartCount(text) > 0

fun hasHeartCelebration(text: String?): Boolean = heartCount(text) >= 5

private fun heartCount(text: String?): Long = text
    ?.codePoints()
    ?.filter { codePoint ->
        codePoint == 0x2661 ||
            codePoint == 0x2665 ||
            codePoint == 0x2764 ||
            codePoint == 0x2765 ||
            codePoint in 0x1F493..0x1F49F &&
            codePoint != 0x1F494 ||
            codePoint in 0x1F90D..0x1F90E ||
            codePoint == 0x1F5A4 ||
            codePoint == 0x1F9E1 ||
            codePoint in 0x1FA75..0x1FA77
    }
    ?.limit(5)
    ?.count()
    ?: 0L
