/*
 * Returns the given pseudorange unchanged and ignores the measurement.
 */
package cn.elrozo.coach.location

internal object GpsShadowNoSmoothingSmoother : GpsShadowPseudorangeSmoother {
    /**
     * It keeps no state, so the single object serves every call.
     */
    override fun smooth(
        measurement: GpsShadowMeasurement,
        pseudorangeMeters: Double
    ): GpsShadowSmoothingResult = GpsShadowSmoothingResult(pseudorangeMeters)
}
