/*
 * Adapts RoadPlanCollector.cancelEditing into a file-private function object that returns the
 * collector's draft.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadPlanCollector
import cn.elrozo.coach.data.road.RoadPlanDraft

private object RoadPlanViewModelCancelEditing : (RoadPlanCollector) -> RoadPlanDraft {
    override fun invoke(collector: RoadPlanCollector) = collector.cancelEditing()
}
