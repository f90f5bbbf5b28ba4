/*
 * Closed set of drag targets: a route step's anchor, whose location may be null, or a track point
 * with its index.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsLocationFact
import cn.elrozo.coach.data.road.PhoneGpsTrackPoint

internal sealed interface PhoneGpsDragTarget {
    data class Anchor(
        val routeStepId: String,
        val location: PhoneGpsLocationFact?
    ) : PhoneGpsDragTarget

    data class Track(
        val index: Int,
        val point: PhoneGpsTrackPoint
    ) : PhoneGpsDragTarget
}
