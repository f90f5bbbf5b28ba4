/*
 * Helpers for the motion monitor: axis copying, optional axis values and degree wrapping.
 */
@file:JvmName("PhoneMotionSensorMonitorKt")

package cn.elrozo.coach.location

internal fun copyAxis(source: FloatArray, target: FloatArray) {
    // Copies only the overlap, so a six-value uncalibrated event fills just three axes.
    for (index in 0 until minOf(source.size, target.size)) {
        target[index] = source[index]
    }
}

internal fun FloatArray.toAxisValues(available: Boolean): PhoneMotionAxisValues? =
    takeIf { available }?.let { PhoneMotionAxisValues(it[0], it[1], it[2]) }

/**
 * Wraps into 0 up to 360: -90 gives 270, 370 gives 10.
 */
fun normalizePhoneMotionDegrees(value: Float): Float {
    val normalized = value % 360f
    return if (normalized < 0f) normalized + 360f else normalized
}
