/*
 * Defines the contract for adjusting a pseudorange using its satellite measurement, returning the
 * value in a result wrapper.
 */
package cn.elrozo.coach.location

internal interface GpsShadowPseudorangeSmoother {
    fun smooth(
        measurement: GpsShadowMeasurement,
        pseudorangeMeters: Double
    ): GpsShadowSmoothingResult
}
