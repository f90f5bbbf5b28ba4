/*
 * Carries a receiver clock reading: its time, an optional full bias, and a fractional bias in
 * nanoseconds.
 */
package cn.elrozo.coach.location

internal data class GpsShadowClock(
    val timeNanos: Long,
    val fullBiasNanos: Long?,
    val biasNanos: Double,
)
