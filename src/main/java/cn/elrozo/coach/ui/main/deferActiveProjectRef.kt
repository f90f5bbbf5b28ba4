/*
 * Holds an unbound reference to RoadPlanCollector::deferActiveProject; callers supply the
 * collector instance.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadPlanCollector

internal val deferActiveProjectRef = RoadPlanCollector::deferActiveProject
