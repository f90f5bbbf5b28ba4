/*
 * Holds just the id of a deleted road plan.
 */
package cn.elrozo.coach.data.road

data class RoadPlanDeleted(
    val id: Long,
)
