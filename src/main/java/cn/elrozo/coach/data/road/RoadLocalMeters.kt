package cn.elrozo.coach.data.road

/**
 * Planar offset in meters, east and north of some local origin.
 */
data class RoadLocalMeters(
    val east: Double,
    val north: Double,
)
