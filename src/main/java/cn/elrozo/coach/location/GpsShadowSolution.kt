/*
 * Holds the outcome of one receiver solve: ECEF position, clock bias, latitude, longitude,
 * altitude and a list of residuals; the velocity, clock drift and speed fields are optional and
 * default to null.
 */
package cn.elrozo.coach.location

/**
 * Because this is a data class, equals and hashCode compare the DoubleArray fields by reference,
 * not element by element.
 */
internal data class GpsShadowSolution(
    val timestamp: Long,
    val status: String,
    val usableMeasurementCount: Int,
    val iterations: Int,
    val receiverEcefMeters: DoubleArray?,
    val receiverClockBiasMeters: Double?,
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val residualRmsMeters: Double?,
    val residuals: List<GpsShadowResidual>,
    val receiverVelocityEcefMetersPerSecond: DoubleArray? = null,
    val receiverClockDriftMetersPerSecond: Double? = null,
    val speedMetersPerSecond: Double? = null,
    val velocityResidualRmsMetersPerSecond: Double? = null
)
