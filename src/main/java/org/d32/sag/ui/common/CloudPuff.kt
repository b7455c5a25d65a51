package org.d32.sag.ui.common

/**
 * 구름 하나의 배치·움직임 파라미터.
 */
internal data class CloudPuff(
    val startX: Float,   // 시작 x 위치
    val yFrac: Float,    // 세로 위치 비율
    val speedMul: Float, // 이동 속도 배율
    val scale: Float,    // 크기 배율
    val bobPhase: Float, // 출렁임 위상
)
