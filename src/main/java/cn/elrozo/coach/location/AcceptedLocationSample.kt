/*
 * Holds one location fix: its source, quality and usage labels, coordinates, two timestamps, and
 * nullable readings for altitude, accuracy, speed, bearing, satellite counts, hdop and correction
 * age.
 */
package cn.elrozo.coach.location

data class AcceptedLocationSample(
    val source: LocationSampleSource,
    val quality: LocationSampleQuality,
    val usage: LocationSampleUsage,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double?,
    val accuracyMeters: Double?,
    val speedMetersPerSecond: Double?,
    val bearingDegrees: Double?,
    val visibleSatellites: Int?,
    val usedSatellites: Int?,
    val hdop: Double?,
    val correctionAgeSeconds: Double?,
    val timeMs: Long,
    val elapsedRealtimeNanos: Long,
)
