/*
 * Computes a GPS-only receiver position, clock bias and velocity from raw measurements using
 * weighted least squares. Navigation messages passed to addNavigationMessage fill a per-satellite
 * ephemeris map and keep the latest ionospheric parameters, and solve later reads both. For each
 * measurement, solve forms a pseudorange from the clock, smooths it and adds the satellite clock
 * correction. It then reduces the set through ionosphereFreeGpsMeasurements and runs up to eight
 * linearised steps on position plus clock bias. Per-satellite residuals and a separate velocity
 * fit follow. A satellite only counts once its ephemeris has arrived, and clear drops that state
 * along with the decoder's pending state.
 */
package cn.elrozo.coach.location

import kotlin.math.PI
import kotlin.math.pow

internal class GpsShadowWlsProcessor(
    private val pseudorangeSmoother: GpsShadowPseudorangeSmoother = GpsShadowHatchSmoother()
) {
    /**
     * Keyed by svid, so a newly decoded ephemeris for the same satellite replaces the previous
     * one.
     */
    private val ephemerides = mutableMapOf<Int, GpsL1CaBroadcastEphemeris>()
    /**
     * Stays null until a message decodes into parameters. While null, the atmospheric model
     * receives null.
     */
    private var ionosphericParameters: GpsShadowIonosphericParameters? = null

    fun clear() {
        ephemerides.clear()
        ionosphericParameters = null
        // Pending decoder state lives on the ephemeris companion object rather than in this
        // instance, so it is cleared separately.
        GpsL1CaBroadcastEphemeris.clearPending()
    }

    fun addNavigationMessage(
        messageType: Int,
        svid: Int,
        submessageId: Int,
        status: Int,
        data: IntArray
    ) {
        // Every message goes to both decoders. A null ionospheric result keeps the previously
        // stored parameters.
        decodeGpsL1CaIonosphericParameters(
            messageType = messageType,
            submessageId = submessageId,
            status = status,
            data = data
        )?.let { ionosphericParameters = it }

        // Returns early when this message does not yield a complete ephemeris.
        val ephemeris = GpsL1CaBroadcastEphemeris.decode(
            messageType = messageType,
            svid = svid,
            submessageId = submessageId,
            status = status,
            data = data
        ) ?: return
        ephemerides[svid] = ephemeris
    }

    internal fun satelliteState(svid: Int, transmitTimeSeconds: Double): GpsShadowSatelliteDebugState? {
        // Returns null for an svid with no stored ephemeris. Otherwise it copies the ephemeris
        // state into the debug type.
        return ephemerides[svid]?.satelliteState(transmitTimeSeconds)?.let { state ->
            GpsShadowSatelliteDebugState(
                positionEcefMeters = state.positionEcefMeters,
                satelliteClockCorrectionMeters = state.satelliteClockCorrectionMeters,
                velocityEcefMetersPerSecond = state.velocityEcefMetersPerSecond,
                satelliteClockDriftMetersPerSecond = state.satelliteClockDriftMetersPerSecond
            )
        }
    }

    fun solve(
        timestamp: Long,
        clock: GpsShadowClock,
        measurements: List<GpsShadowMeasurement>,
        approxReceiverEcefMeters: DoubleArray?
    ): GpsShadowSolution {
        // Snapshot, so every atmospheric correction in this solve uses the same parameter set.
        val ionosphericParameters = ionosphericParameters
        // Drops measurements with no ephemeris, no computable pseudorange, or a smoothed value
        // outside the range check below.
        val usable = measurements.mapNotNull { measurement ->
            val ephemeris = ephemerides[measurement.svid] ?: return@mapNotNull null
            val instantaneousPseudorange = pseudorangeMeters(measurement, clock) ?: return@mapNotNull null
            val smoothedPseudorange = pseudorangeSmoother.smooth(measurement, instantaneousPseudorange)
            // Accepts 10,000 to 50,000 km, about 33 to 167 ms of signal travel. For example, 2.1e7
            // m passes and 6.0e7 m is dropped.
            if (smoothedPseudorange.pseudorangeMeters < 1.0e7 || smoothedPseudorange.pseudorangeMeters > 5.0e7) {
                return@mapNotNull null
            }
            // Nanoseconds become seconds for the ephemeris. For example, 1.2e14 ns gives 120000 s.
            val transmitTime = measurement.receivedSvTimeNanos * 1.0e-9
            val state = ephemeris.satelliteState(transmitTime)
            val uncertaintyMeters = measurement.receivedSvTimeUncertaintyNanos?.let { nanosToMeters(it.toDouble()) }
            // The time uncertainty, converted to meters, gives weight 1/σ². A missing or
            // non-positive uncertainty gives weight 1. The satellite clock correction is added to
            // the observation, so the model below needs only geometry, receiver clock and
            // atmosphere.
            GpsShadowUsableMeasurement(
                measurement = measurement,
                satelliteEcefMeters = state.positionEcefMeters,
                satelliteVelocityEcefMetersPerSecond = state.velocityEcefMetersPerSecond,
                observedPseudorangeMeters = smoothedPseudorange.pseudorangeMeters + state.satelliteClockCorrectionMeters,
                weight = uncertaintyMeters?.takeIf { it > 0.0 }?.let { 1.0 / (it * it) } ?: 1.0,
                frequencyBucket = frequencyBucket(measurement.carrierFrequencyHz),
                cn0DbHz = measurement.cn0DbHz,
                hatchSmoothed = smoothedPseudorange.hatchSmoothed,
                hatchWindowCount = smoothedPseudorange.hatchWindowCount,
                transmitTimeSeconds = transmitTime,
                observedPseudorangeRateMetersPerSecond =
                    measurement.pseudorangeRateMetersPerSecond?.plus(state.satelliteClockDriftMetersPerSecond),
                rateWeight = measurement.pseudorangeRateUncertaintyMetersPerSecond
                    ?.takeIf { it > 0.0 }
                    ?.let { 1.0 / (it * it) }
                    ?: 1.0
            )
        }
        // Four unknowns (x, y, z, clock bias) need at least four measurements, so with fewer no
        // iteration runs.
        val ionosphereReduced = ionosphereFreeGpsMeasurements(usable)
        if (ionosphereReduced.size < 4) {
            return GpsShadowSolution(
                timestamp = timestamp,
                status = "NO_SATELLITE_POSITIONS",
                usableMeasurementCount = ionosphereReduced.size,
                iterations = 0,
                receiverEcefMeters = null,
                receiverClockBiasMeters = null,
                latitude = null,
                longitude = null,
                altitude = null,
                residualRmsMeters = null,
                residuals = emptyList()
            )
        }

        // The caller's approximate position, when given, is used for the atmospheric model.
        val approxReceiver = approxReceiverEcefMeters?.copyOf()
        // State vector is x, y, z and clock bias in meters. It starts at the approximate position,
        // or at Earth's centre when none is given, with zero bias.
        val solution = doubleArrayOf(
            approxReceiverEcefMeters?.getOrNull(0) ?: 0.0,
            approxReceiverEcefMeters?.getOrNull(1) ?: 0.0,
            approxReceiverEcefMeters?.getOrNull(2) ?: 0.0,
            0.0
        )

        var iterations = 0
        // Each pass rebuilds the 4x4 weighted normal equations HᵀWH and HᵀWr at the current
        // estimate.
        while (iterations < 8) {
            val normal = Array(4) { DoubleArray(4) }
            val rhs = DoubleArray(4)
            ionosphereReduced.forEach { item ->
                val sat = item.satelliteEcefMeters
                val dx = solution[0] - sat[0]
                val dy = solution[1] - sat[1]
                val dz = solution[2] - sat[2]
                val predictedRange = kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
                // Skips a satellite that coincides with the estimate, which would otherwise divide
                // by zero.
                if (predictedRange <= 0.0) return@forEach
                // Unit vector from satellite to estimate: the range derivative with respect to
                // position. The clock column is 1 because bias adds directly.
                val h = doubleArrayOf(dx / predictedRange, dy / predictedRange, dz / predictedRange, 1.0)
                // Without an approximate position, the correction follows the current estimate. On
                // the first pass that estimate is Earth's centre.
                val atmosphere = GpsShadowSimpleAtmosphericModel.correction(
                    receiverEcefMeters = approxReceiver ?: solution.copyOfRange(0, 3),
                    satelliteEcefMeters = item.satelliteEcefMeters,
                    gpsTimeSeconds = item.transmitTimeSeconds,
                    ionosphericParameters = ionosphericParameters
                )
                val predictedPseudorange = predictedRange + solution[3] + atmosphere.totalMeters
                val innovation = item.observedPseudorangeMeters - predictedPseudorange
                for (row in 0..3) {
                    rhs[row] += h[row] * innovation * item.weight
                    for (column in 0..3) {
                        normal[row][column] += h[row] * h[column] * item.weight
                    }
                }
            }
            // A null from solveLinearSystem ends the solve with status SINGULAR and no position.
            val delta = solveLinearSystem(normal, rhs) ?: return GpsShadowSolution(
                timestamp = timestamp,
                status = "SINGULAR",
                usableMeasurementCount = ionosphereReduced.size,
                iterations = iterations,
                receiverEcefMeters = null,
                receiverClockBiasMeters = null,
                latitude = null,
                longitude = null,
                altitude = null,
                residualRmsMeters = null,
                residuals = emptyList()
            )
            // Applies the step in place, and the next pass relinearises around it.
            for (index in solution.indices) {
                solution[index] += delta[index]
            }
            iterations += 1
            // Combined step length over position and clock bias. Below 1 mm the loop stops early;
            // otherwise it ends after eight steps with no separate convergence flag.
            val deltaNorm = kotlin.math.hypot(
                kotlin.math.hypot(delta[0], delta[1]),
                kotlin.math.hypot(delta[2], delta[3])
            )
            if (deltaNorm < 1.0e-3) break
        }

        // Residuals are recomputed at the final estimate with the same model as the iteration.
        val residuals = ionosphereReduced.map { item ->
            val receiver = approxReceiver ?: solution.copyOfRange(0, 3)
            val sat = item.satelliteEcefMeters
            val geometric = kotlin.math.sqrt(
                (solution[0] - sat[0]).pow(2) +
                    (solution[1] - sat[1]).pow(2) +
                    (solution[2] - sat[2]).pow(2)
            )
            val atmosphere = GpsShadowSimpleAtmosphericModel.correction(
                receiverEcefMeters = receiver,
                satelliteEcefMeters = item.satelliteEcefMeters,
                gpsTimeSeconds = item.transmitTimeSeconds,
                ionosphericParameters = ionosphericParameters
            )
            val predictedPseudorange = geometric + solution[3] + atmosphere.totalMeters
            val residual = item.observedPseudorangeMeters - predictedPseudorange
            // Elevation is taken from the same receiver point used for the atmospheric correction
            // and converted from radians to degrees.
            val elevation = satelliteTopocentricAngles(receiver, item.satelliteEcefMeters)
                .elevationRadians * 180.0 / PI
            GpsShadowResidual(
                svid = item.measurement.svid,
                constellationType = item.measurement.constellationType,
                frequencyBucket = item.frequencyBucket,
                cn0DbHz = item.cn0DbHz,
                elevationDegrees = elevation,
                observedPseudorangeMeters = item.observedPseudorangeMeters,
                predictedPseudorangeMeters = predictedPseudorange,
                geometricRangeMeters = geometric,
                residualMeters = residual,
                weight = item.weight,
                troposphericCorrectionMeters = atmosphere.troposphericMeters,
                ionosphericCorrectionMeters = atmosphere.ionosphericMeters,
                atmosphericCorrectionMeters = atmosphere.totalMeters,
                hatchSmoothed = item.hatchSmoothed,
                hatchWindowCount = item.hatchWindowCount
            )
        }
        // Unweighted RMS. The list holds at least four entries here, so the division is never by
        // zero.
        val rms = kotlin.math.sqrt(residuals.sumOf { it.residualMeters * it.residualMeters } / residuals.size)
        // Velocity is fitted separately, linearised at the final position.
        val velocitySolution = solveVelocity(
            receiverEcefMeters = solution.copyOfRange(0, 3),
            usable = ionosphereReduced
        )
        // The result is read as latitude, longitude and altitude in that order.
        val lla = ecefToLla(solution)
        return GpsShadowSolution(
            timestamp = timestamp,
            status = "SOLVED",
            usableMeasurementCount = ionosphereReduced.size,
            iterations = iterations,
            receiverEcefMeters = solution.copyOfRange(0, 3),
            receiverClockBiasMeters = solution[3],
            latitude = lla[0],
            longitude = lla[1],
            altitude = lla[2],
            residualRmsMeters = rms,
            residuals = residuals,
            receiverVelocityEcefMetersPerSecond = velocitySolution?.ecefMetersPerSecond,
            receiverClockDriftMetersPerSecond = velocitySolution?.clockDriftMetersPerSecond,
            speedMetersPerSecond = velocitySolution?.speedMetersPerSecond,
            velocityResidualRmsMetersPerSecond = velocitySolution?.residualRmsMetersPerSecond
        )
    }

    /**
     * Linear weighted fit of receiver velocity and clock drift from pseudorange rates. Returns
     * null with fewer than four rates or a singular system.
     */
    private fun solveVelocity(
        receiverEcefMeters: DoubleArray,
        usable: List<GpsShadowUsableMeasurement>
    ): GpsShadowVelocitySolution? {
        val rateMeasurements = usable.filter { it.observedPseudorangeRateMetersPerSecond != null }
        if (rateMeasurements.size < 4) return null

        val normal = Array(4) { DoubleArray(4) }
        val rhs = DoubleArray(4)
        // Only rates whose lineOfSight is non-null enter the normal equations.
        rateMeasurements.forEach { item ->
            val lineOfSight = lineOfSight(receiverEcefMeters, item.satelliteEcefMeters) ?: return@forEach
            // This is the rate predicted for a stationary receiver with zero drift, so the
            // innovation is left for velocity and drift to explain.
            val predictedRate = -dot(lineOfSight, item.satelliteVelocityEcefMetersPerSecond)
            val innovation = item.observedPseudorangeRateMetersPerSecond!! - predictedRate
            // The partial derivatives match the position fit: the line of sight for velocity, and
            // 1 for clock drift.
            val jacobian = doubleArrayOf(
                lineOfSight[0],
                lineOfSight[1],
                lineOfSight[2],
                1.0
            )
            for (row in 0..3) {
                rhs[row] += jacobian[row] * innovation * item.rateWeight
                for (column in 0..3) {
                    normal[row][column] += jacobian[row] * jacobian[column] * item.rateWeight
                }
            }
        }
        val solution = solveLinearSystem(normal, rhs) ?: return null
        val velocity = solution.copyOfRange(0, 3)
        // Residuals use the full model with the solved velocity and drift.
        val residuals = rateMeasurements.mapNotNull { item ->
            val lineOfSight = lineOfSight(receiverEcefMeters, item.satelliteEcefMeters) ?: return@mapNotNull null
            val predictedRate =
                dot(lineOfSight, velocity) - dot(lineOfSight, item.satelliteVelocityEcefMetersPerSecond) + solution[3]
            item.observedPseudorangeRateMetersPerSecond!! - predictedRate
        }
        // RMS is null when every line of sight was null.
        val residualRms = residuals.takeIf { it.isNotEmpty() }
            ?.let { kotlin.math.sqrt(it.sumOf { residual -> residual * residual } / it.size) }
        return GpsShadowVelocitySolution(
            ecefMetersPerSecond = velocity,
            clockDriftMetersPerSecond = solution[3],
            speedMetersPerSecond = kotlin.math.sqrt(dot(velocity, velocity)),
            residualRmsMetersPerSecond = residualRms
        )
    }

    private fun pseudorangeMeters(measurement: GpsShadowMeasurement, clock: GpsShadowClock): Double? {
        // Only GPS measurements are used.
        if (measurement.constellationType != 1) return null
        // GPS time cannot be formed without the full bias.
        val fullBiasNanos = clock.fullBiasNanos ?: return null
        // Requires code lock, rejects millisecond ambiguity and needs some decoded/known time-of-week state.
        if (measurement.state and 0x1 == 0) return null
        if (measurement.state and 0x10 != 0) return null
        if (measurement.state and 0xf288 == 0) return null
        // Signals below 20 dB-Hz are rejected.
        if (measurement.cn0DbHz < 20.0) return null

        val weekNanos = 7.0 * 24.0 * 3600.0 * 1.0e9
        // Receiver GPS time in nanoseconds is the hardware clock plus the per-measurement offset,
        // minus the full and fractional biases.
        var rxNanos = (clock.timeNanos + measurement.timeOffsetNanos) -
            (clock.biasNanos + fullBiasNanos.toDouble())
        // Removes whole elapsed weeks so receive time is time-of-week, on the same scale as
        // receivedSvTimeNanos. For example, -fullBias of 2.5 weeks removes 2 weeks.
        rxNanos -= kotlin.math.floor(-fullBiasNanos.toDouble() / weekNanos) * weekNanos
        // Handle week rollover between transmission and reception.
        if (rxNanos < measurement.receivedSvTimeNanos) {
            rxNanos += weekNanos
        }
        // Travel time times light speed. For example, 70 ms gives about 20,985 km.
        return (rxNanos - measurement.receivedSvTimeNanos) * 1.0e-9 * 2.99792458e8
    }
}
