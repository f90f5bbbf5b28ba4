/*
 * Estimates a tropospheric delay from elevation alone, and adds a Klobuchar ionospheric delay only
 * when GPS time and parameters are both supplied.
 */
package cn.elrozo.coach.location

import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

internal object GpsShadowSimpleAtmosphericModel {
    fun correctionMeters(
        receiverEcefMeters: DoubleArray,
        satelliteEcefMeters: DoubleArray,
    ): Double {
        // Receivers nearer the Earth's centre than this radius, such as an all-zero position, get
        // no correction.
        if (sqrt(dot(receiverEcefMeters, receiverEcefMeters)) < 3_189_068.5) return 0.0
        // Null time and parameters make the ionospheric part zero.
        return correction(receiverEcefMeters, satelliteEcefMeters, null, null).totalMeters
    }

    internal fun correction(
        receiverEcefMeters: DoubleArray,
        satelliteEcefMeters: DoubleArray,
        gpsTimeSeconds: Double?,
        ionosphericParameters: GpsShadowIonosphericParameters?,
    ): GpsShadowAtmosphericCorrection {
        if (sqrt(dot(receiverEcefMeters, receiverEcefMeters)) < 3_189_068.5) {
            return GpsShadowAtmosphericCorrection(0.0, 0.0)
        }
        val angles = satelliteTopocentricAngles(receiverEcefMeters, satelliteEcefMeters)
        // Sine of the elevation, clamped at 5 degrees; scales a 2.3 m zenith delay.
        val elevation = maxOf(sin(angles.elevationRadians), sin(5.0 * PI / 180.0))
        // At 30 degrees elevation, sin is 0.5, so the delay is 4.6 m; below 5 degrees it stays
        // near 26.4 m.
        val tropo = 1.0 / elevation * 2.3
        val iono = if (gpsTimeSeconds == null || ionosphericParameters == null) {
            0.0
        } else {
            klobucharCorrectionMeters(angles, gpsTimeSeconds, ionosphericParameters)
        }
        return GpsShadowAtmosphericCorrection(tropo, iono)
    }
}
