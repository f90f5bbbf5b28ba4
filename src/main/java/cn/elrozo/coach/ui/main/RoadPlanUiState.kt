/*
 * Holds one immutable snapshot of road plan screen state, grouping lists, id sets, plan objects,
 * flags and a message in a single value.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadPlanDetail
import cn.elrozo.coach.data.road.RoadPlanDraft
import cn.elrozo.coach.data.road.RoadPlanSummary

/**
 * Every property has a default, so the no-argument constructor gives an idle, empty state, and the
 * data class copy() builds each new state from the previous one.
 */
data class RoadPlanUiState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    val list: List<RoadPlanSummary> = emptyList(),
    val localDraftIds: Set<Long> = emptySet(),
    val corruptLocalDraftIds: Set<Long> = emptySet(),
    val detail: RoadPlanDetail? = null,
    val draft: RoadPlanDraft? = null,
    val conflictServer: RoadPlanDetail? = null,
    val createdDraftId: Long? = null,
    val message: String = "",
)
