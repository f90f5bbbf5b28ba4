/*
 * Holds a center point and east and north spans as one value.
 */
package cn.elrozo.coach.ui.main

internal data class RoadFitBounds(
    val centerEast: Double,
    val centerNorth: Double,
    val spanEast: Double,
    val spanNorth: Double
)
