/*
 * Result of a scan: readable drafts plus ids of unreadable ones.
 */
package cn.elrozo.coach.data.road

data class RoadPlanDraftScan(
    val drafts: List<RoadPlanStoredDraft>,
    val corruptDraftIds: List<Long>,
)
