/*
 * Pairs a RoadPlanDraft with its update time in seconds.
 */
package cn.elrozo.coach.data.road

data class RoadPlanStoredDraft(
    val draft: RoadPlanDraft,
    val updatedAtSeconds: Long,
)
