/*
 * Singleton function object that undoes the collector's most recent point.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadPlanCollector
import cn.elrozo.coach.data.road.RoadPlanDraft

internal object RemoveLastPoint : (RoadPlanCollector) -> RoadPlanDraft? {
    /**
     * Passes through removeLastPoint's result, null included.
     */
    override fun invoke(collector: RoadPlanCollector): RoadPlanDraft? = collector.removeLastPoint()
}
