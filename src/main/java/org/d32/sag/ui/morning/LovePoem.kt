package org.d32.sag.ui.morning

/** 사랑 시 한 편: 행([lines])과 제목. */
data class LovePoem(val lines: List<String>, val title: String)
