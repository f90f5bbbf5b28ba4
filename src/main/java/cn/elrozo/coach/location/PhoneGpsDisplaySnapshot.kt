/*
 * Bundles what the GPS display shows: state, current point, accuracy, trail split into runs,
 * heading, and cause.
 */
package cn.elrozo.coach.location

data class PhoneGpsDisplaySnapshot(
    val state: PhoneGpsDisplayMotionState,
    val displayMeasurement: PhoneGpsMeasurement?,
    val displayAccuracyMeters: Double?,
    val trailSegments: List<List<PhoneGpsMeasurement>>,
    val directionDegrees: Double?,
    val reason: PhoneGpsDisplayReason,
    val detail: String,
)
