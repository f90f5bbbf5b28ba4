/*
 * Thins a stream of GNSS measurements into a compact track. append skips a measurement whose id
 * repeats the previous one and always keeps the first point. After that it keeps a point only when
 * it lies at least minimumDistanceMeters from the last kept point or its bearing differs by at
 * least minimumTurnDegrees. Kept points get consecutive sequence numbers, and seed replaces the
 * track with a baseline and continues the numbering after it.
 */
package cn.elrozo.coach.location

import cn.elrozo.coach.data.road.PhoneGpsTrackPoint
import kotlin.math.abs

/** A compact GNSS breadcrumb: a new point is kept only after enough movement or turning. */
class PhoneGpsTrackRecorder(
    private val minimumDistanceMeters: Double = 5.0,
    private val minimumTurnDegrees: Double = 20.0,
    private val maximumPoints: Int = 20_000,
) {
    /**
     * Kept points, in order; they are never removed one at a time, only cleared by reset or seed.
     */
    private val points = mutableListOf<PhoneGpsTrackPoint>()
    private var sequenceCounter = 0
    /**
     * Reference for the distance and turn tests; it stays null until the first point is committed.
     */
    private var lastPoint: PhoneGpsTrackPoint? = null
    private var lastMeasurementId: String? = null

    fun snapshot(): List<PhoneGpsTrackPoint> = points.toList()

    fun reset() {
        points.clear()
        sequenceCounter = 0
        lastPoint = null
        lastMeasurementId = null
    }

    /**
     * Renumbers the baseline from 0 and clears the last id, so the next append is compared against
     * the last baseline point.
     */
    fun seed(baseline: List<PhoneGpsTrackPoint>) {
        points.clear()
        points += baseline.mapIndexed { index, point -> point.copy(sequence = index) }
        sequenceCounter = points.size
        lastPoint = points.lastOrNull()
        lastMeasurementId = null
    }

    fun append(measurement: PhoneGpsMeasurement) {
        if (measurement.measurementId == lastMeasurementId) return
        lastMeasurementId = measurement.measurementId
        val candidate = PhoneGpsTrackPoint(
            latitude = measurement.latitude,
            longitude = measurement.longitude,
            bearingDegrees = measurement.bearingDegrees,
            speedMetersPerSecond = measurement.speedMetersPerSecond,
            timeMs = measurement.timeMs,
            sequence = -1,
        )
        val previous = lastPoint
        if (previous == null) {
            commit(candidate)
            return
        }
        val distance = phoneGpsDistanceMeters(
            previous.latitude,
            previous.longitude,
            candidate.latitude,
            candidate.longitude,
        )
        val turn = turnDegrees(previous, candidate)
        if (distance >= minimumDistanceMeters || turn >= minimumTurnDegrees) commit(candidate)
    }

    private fun commit(point: PhoneGpsTrackPoint) {
        // Once the track is full the point is dropped and lastPoint is not advanced, so later
        // tests still measure from the last stored point.
        if (points.size >= maximumPoints) return
        points += point.copy(sequence = sequenceCounter++)
        lastPoint = point
    }

    private fun turnDegrees(
        previous: PhoneGpsTrackPoint,
        candidate: PhoneGpsTrackPoint,
    ): Double {
        // A missing bearing on either side counts as no turn, so only distance can keep the point.
        val startBearing = previous.bearingDegrees ?: return 0.0
        val endBearing = candidate.bearingDegrees ?: return 0.0
        // Gives the shorter angle, for example bearings 350 and 10 give 340, which becomes 360 -
        // 340 = 20.
        val rawDelta = abs(startBearing - endBearing) % 360
        return if (rawDelta > 180) 360 - rawDelta else rawDelta
    }
}
