/*
 * Snapshot of Hatch smoothing progress, including the clock discontinuity count when known.
 */
package cn.elrozo.coach.location

internal data class HatchState(
    val count: Int,
    val smoothedPseudorangeMeters: Double,
    val accumulatedDeltaRangeMeters: Double,
    val hardwareClockDiscontinuityCount: Int?
)
