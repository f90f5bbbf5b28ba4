/*
 * Groups two voice route thresholds, defaulting to a 20-meter capture radius and a 100-degree
 * direction tolerance.
 */
package cn.elrozo.coach.road

data class PhoneGpsVoiceRouteConfig(
    val captureRadiusMeters: Double = 20.0,
    val directionToleranceDegrees: Double = 100.0,
)
