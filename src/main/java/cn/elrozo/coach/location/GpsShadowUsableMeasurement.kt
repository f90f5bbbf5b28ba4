/*
 * Holds one satellite's pseudorange, weight, ECEF position and velocity, plus Hatch smoothing and
 * signal details.
 */
package cn.elrozo.coach.location

/**
 * Pseudorange rate is nullable and carries its own rateWeight.
 */
internal data class GpsShadowUsableMeasurement(
  val measurement: GpsShadowMeasurement,
  val satelliteEcefMeters: DoubleArray,
  val satelliteVelocityEcefMetersPerSecond: DoubleArray,
  val observedPseudorangeMeters: Double,
  val weight: Double,
  val frequencyBucket: String,
  val cn0DbHz: Double,
  val hatchSmoothed: Boolean,
  val hatchWindowCount: Int,
  val transmitTimeSeconds: Double,
  val observedPseudorangeRateMetersPerSecond: Double?,
  val rateWeight: Double,
)
