/*
 * Holds one satellite's pseudorange residual, with its observed, predicted and geometric ranges,
 * weight, signal strength, elevation, atmospheric corrections and Hatch-smoothing state.
 */
package cn.elrozo.coach.location

internal data class GpsShadowResidual(
    val svid: Int,
    val constellationType: Int,
    val frequencyBucket: String,
    val cn0DbHz: Double,
    val elevationDegrees: Double,
    val observedPseudorangeMeters: Double,
    val predictedPseudorangeMeters: Double,
    val geometricRangeMeters: Double,
    val residualMeters: Double,
    val weight: Double,
    val atmosphericCorrectionMeters: Double = 0.0,
    val troposphericCorrectionMeters: Double = 0.0,
    val ionosphericCorrectionMeters: Double = 0.0,
    val hatchSmoothed: Boolean = false,
    val hatchWindowCount: Int = 0,
)
