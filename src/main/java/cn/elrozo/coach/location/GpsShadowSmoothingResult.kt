/*
 * A pseudorange plus whether Hatch smoothing was applied and its window count.
 */
package cn.elrozo.coach.location

internal data class GpsShadowSmoothingResult(
    val pseudorangeMeters: Double,
    val hatchSmoothed: Boolean = false,
    val hatchWindowCount: Int = 0,
)
