/*
 * Bundles an id with a generation counter into one value-compared request.
 */
package cn.elrozo.coach.ui.main

data class RoadDetailLoadRequest(
    val id: Long,
    val generation: Long
)
