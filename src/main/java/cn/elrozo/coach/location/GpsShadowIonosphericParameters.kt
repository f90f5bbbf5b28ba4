/*
 * Groups the alpha and beta coefficient arrays of an ionospheric delay model.
 */
package cn.elrozo.coach.location

internal data class GpsShadowIonosphericParameters(
    val alphaSeconds: DoubleArray,
    val betaSeconds: DoubleArray
)
