/*
 * Holds one satellite's ECEF position, velocity, clock correction and clock drift, in metric
 * units.
 */
package cn.elrozo.coach.location

internal data class GpsShadowSatelliteDebugState(
    val positionEcefMeters: DoubleArray,
    val satelliteClockCorrectionMeters: Double,
    val velocityEcefMetersPerSecond: DoubleArray,
    val satelliteClockDriftMetersPerSecond: Double,
)
