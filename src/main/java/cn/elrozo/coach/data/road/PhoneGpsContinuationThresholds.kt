/*
 * Validates the continuation thresholds on construction, with defaults of 30 m and 45° that lie
 * inside the allowed ranges.
 */
package cn.elrozo.coach.data.road

/**
 * 手机 GPS 录路线接续判定的全局阈值。
 */
data class PhoneGpsContinuationThresholds(
    val distanceMeters: Double = DEFAULT_DISTANCE_METERS,
    val directionDegrees: Double = DEFAULT_DIRECTION_DEGREES,
) {
    init {
        // Bounds are inclusive: 100.0 m passes, while 100.5 m throws IllegalArgumentException.
        require(distanceMeters in 1.0..100.0) { "接续距离阈值必须为 1..100 米" }
        require(directionDegrees in 1.0..90.0) { "接续方向阈值必须为 1..90 度" }
    }

    companion object {
        const val DEFAULT_DISTANCE_METERS = 30.0
        const val DEFAULT_DIRECTION_DEGREES = 45.0
    }
}
