/*
 * Holds one satellite's raw measurement as immutable values, which a smoother receives alongside a
 * pseudorange in meters.
 */
package cn.elrozo.coach.location

/**
 * Only the last six fields default to null; the two nullable ones before them have no default, so
 * callers must pass them explicitly, even when passing null.
 */
data class GpsShadowMeasurement(
    val svid: Int,
    val constellationType: Int,
    val state: Int,
    val timeOffsetNanos: Double,
    val receivedSvTimeNanos: Long,
    val receivedSvTimeUncertaintyNanos: Long?,
    val cn0DbHz: Double,
    val carrierFrequencyHz: Double?,
    val pseudorangeRateMetersPerSecond: Double? = null,
    val pseudorangeRateUncertaintyMetersPerSecond: Double? = null,
    val accumulatedDeltaRangeState: Int? = null,
    val accumulatedDeltaRangeMeters: Double? = null,
    val accumulatedDeltaRangeUncertaintyMeters: Double? = null,
    val hardwareClockDiscontinuityCount: Int? = null
)
