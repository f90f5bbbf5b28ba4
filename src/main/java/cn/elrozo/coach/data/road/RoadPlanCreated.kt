/*
 * Pairs a newly created road plan's id with its version number.
 */
package cn.elrozo.coach.data.road

data class RoadPlanCreated(
    val id: Long,
    val version: Int,
)
