/*
 * Holds one track point's position, time, source and fix-quality readings; as a data class,
 * equality and hashing cover every field.
 */
package cn.elrozo.coach.data.road

internal data class RoadTrackPointFingerprint(
    val segment: Int?,
    val lat: Double,
    val lng: Double,
    val timeMs: Long,
    val source: String,
    val usage: String,
    val accuracyMeters: Double?,
    val speedMetersPerSecond: Double?,
    val satellitesUsed: Int?,
    val fixType: String,
    val hdop: Double?,
    val correctionAgeSeconds: Double?,
)
