/*
 * One phone location fix: position, wall-clock and monotonic timestamps, and optional altitude,
 * accuracy, speed, bearing, satellite counts and top4Cn0DbHz.
 */
package cn.elrozo.coach.location

data class PhoneGpsSample(
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double? = null,
    val accuracyMeters: Double?,
    val speedMetersPerSecond: Double? = null,
    val bearingDegrees: Double? = null,
    val visibleSatellites: Int? = null,
    val usedSatellites: Int? = null,
    val top4Cn0DbHz: Double? = null,
    val timeMs: Long,
    val elapsedRealtimeNanos: Long
)
