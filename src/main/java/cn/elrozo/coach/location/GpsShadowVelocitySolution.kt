/*
 * Holds an ECEF velocity, clock drift, speed and optional residual RMS.
 */
package cn.elrozo.coach.location

internal data class GpsShadowVelocitySolution(
  val ecefMetersPerSecond: DoubleArray,
  val clockDriftMetersPerSecond: Double,
  val speedMetersPerSecond: Double,
  val residualRmsMetersPerSecond: Double?,
)
