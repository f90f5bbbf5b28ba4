/*
 * Holds one location fix from a named provider with accuracy, optional altitude, speed and
 * bearing, wall-clock milliseconds and monotonic nanoseconds.
 */
package cn.elrozo.coach.location

data class PhoneGpsMeasurement(
    val provider: String,
    val measurementId: String,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double?,
    val accuracyMeters: Double,
    val speedMetersPerSecond: Double?,
    val bearingDegrees: Double?,
    val timeMs: Long,
    val elapsedRealtimeNanos: Long,
)
