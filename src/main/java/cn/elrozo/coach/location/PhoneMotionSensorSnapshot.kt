/*
 * One throttled motion reading, where a null field means that source had not reported yet.
 */
package cn.elrozo.coach.location

data class PhoneMotionSensorSnapshot(
    val timestampMs: Long,
    val elapsedRealtimeNanos: Long,
    val usesRotationVector: Boolean,
    val deviceTopAzimuthDegrees: Float?,
    val pitchDegrees: Float?,
    val rollDegrees: Float?,
    val accelerometer: PhoneMotionAxisValues?,
    val magneticField: PhoneMotionAxisValues?,
    val gyroscope: PhoneMotionAxisValues?,
) {
    /**
     * Only azimuth is checked; pitch and roll are set with it.
     */
    val hasOrientation: Boolean
        get() = deviceTopAzimuthDegrees != null
}
