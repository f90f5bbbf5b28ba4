/*
 * Holds one position reading as an immutable value; the accuracy, dilution and satellite fields
 * are nullable for readings that lack them.
 */
package cn.elrozo.coach.location

/**
 * timeMs is set from the wall clock when the object is built, unless a value is passed; copy()
 * keeps the old timeMs unless it is given again.
 */
data class RtkFixSnapshot(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val speedMetersPerSecond: Double?,
    val headingDegrees: Double?,
    val fixType: RtkFixType,
    val ageOfCorrectionSec: Double?,
    val hdop: Double?,
    val vdop: Double?,
    val pdop: Double?,
    val hAcc: Double?,
    val vAcc: Double?,
    val numSv: Int?,
    val numSvUsed: Int?,
    val sourceTime: String?,
    val elapsedRealtimeNanos: Long,
    val timeMs: Long = System.currentTimeMillis()
)
