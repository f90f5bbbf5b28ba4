package cn.elrozo.coach.data.road

/**
 * Planar point in meters around a local origin: x points east and y points north.
 */
data class Km3LocalPoint(
    val x: Double,
    val y: Double,
)
