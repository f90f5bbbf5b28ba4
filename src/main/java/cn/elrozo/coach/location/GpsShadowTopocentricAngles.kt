/*
 * Holds latitude and longitude together with azimuth and elevation angles, all in radians.
 */
package cn.elrozo.coach.location

internal data class GpsShadowTopocentricAngles(
    val latitudeRadians: Double,
    val longitudeRadians: Double,
    val azimuthRadians: Double,
    val elevationRadians: Double
)
