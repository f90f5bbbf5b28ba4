package cn.elrozo.coach.road

/**
 * A point in a local metric (or, once projected, screen) plane.
 */
data class PhoneGpsDisplayPoint(
    val x: Float,
    val y: Float,
)
