/*
 * Identifies a road plan to delete by its id and version.
 */
package cn.elrozo.coach.data.road

data class RoadPlanDeleteRequest(
    val id: Long,
    val version: Int,
)
