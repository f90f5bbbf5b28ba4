/*
 * Holds one GPS position for a route step, ordered by an integer, with an optional bearing.
 */
package cn.elrozo.coach.road

data class PhoneGpsTrackAnchor(
    val routeStepId: String,
    val order: Int,
    val latitude: Double,
    val longitude: Double,
    val bearingDegrees: Double?,
)
