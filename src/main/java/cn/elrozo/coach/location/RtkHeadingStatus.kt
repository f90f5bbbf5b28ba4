/*
 * Carries one attitude reading: heading, pitch and roll, with solution quality and correction
 * details.
 */
package cn.elrozo.coach.location

/**
 * Only solutionQuality must always be given; elapsedRealtimeNanos falls back to 0 when it is
 * omitted.
 */
data class RtkHeadingStatus(
    val sourceTime: String?,
    val headingDegrees: Double?,
    val pitchDegrees: Double?,
    val rollDegrees: Double?,
    val solutionQuality: Int,
    val satellites: Int?,
    val ageOfCorrectionSec: Double?,
    val baseStationId: String?,
    val elapsedRealtimeNanos: Long = 0L
)
