/*
 * Adapts RoadPlanCollector.beginEditing into a file-private function object that returns the
 * collector's draft.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadPlanCollector
import cn.elrozo.coach.data.road.RoadPlanDraft

private object RoadPlanViewModelBeginEditing: (RoadPlanCollector) -> RoadPlanDraft {
    override fun invoke(collector: RoadPlanCollector): RoadPlanDraft {
        return collector.beginEditing()
    }
}
