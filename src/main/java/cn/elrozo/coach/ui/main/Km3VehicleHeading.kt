/*
 * Pairs a heading value in degrees with the source it was taken from.
 */
package cn.elrozo.coach.ui.main

data class Km3VehicleHeading(
    val degrees: Double,
    val source: Km3VehicleHeadingSource,
)
