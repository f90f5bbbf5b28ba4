/*
 * Holds tropospheric and ionospheric delay corrections in meters and exposes their sum.
 */
package cn.elrozo.coach.location

internal data class GpsShadowAtmosphericCorrection(
    val troposphericMeters: Double,
    val ionosphericMeters: Double
) {
    val totalMeters: Double
        get() = troposphericMeters + ionosphericMeters
}
