/*
 * Records which motion sensor types a scan at scannedAtMs found. It derives whether an absolute
 * heading can be formed and whether relative motion can be tracked.
 */
package cn.elrozo.coach.location

data class PhoneMotionSensorCapabilities(
    val scannedAtMs: Long,
    val hasRotationVector: Boolean,
    val hasGameRotationVector: Boolean,
    val hasGeomagneticRotationVector: Boolean,
    val hasAccelerometer: Boolean,
    val hasGyroscope: Boolean,
    val hasMagneticField: Boolean,
    val hasGravity: Boolean,
    val hasLinearAcceleration: Boolean,
) {
    val hasAbsoluteHeadingInput: Boolean
        get() = hasRotationVector ||
            hasGeomagneticRotationVector ||
            (hasAccelerometer && hasMagneticField)

    /**
     * Without a magnetic sensor this can be true while hasAbsoluteHeadingInput is false.
     */
    val hasRelativeMotionInput: Boolean
        get() = hasGameRotationVector || (hasAccelerometer && hasGyroscope)
}
