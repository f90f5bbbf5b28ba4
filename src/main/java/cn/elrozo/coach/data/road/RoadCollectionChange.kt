/*
 * Wraps a draft with point-appended and boundary-closed flags, both false by default.
 */
package cn.elrozo.coach.data.road

data class RoadCollectionChange(
    val draft: RoadPlanDraft,
    val pointAppended: Boolean = false,
    val boundaryClosed: Boolean = false
)
