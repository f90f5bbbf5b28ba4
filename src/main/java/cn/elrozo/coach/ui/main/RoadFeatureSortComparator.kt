/*
 * Orders road features by ascending sort value using compareValues, which places a null before any
 * value.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadFeature

import kotlin.comparisons.compareValues

internal class RoadFeatureSortComparator : Comparator<RoadFeature> {
    override fun compare(o1: RoadFeature, o2: RoadFeature): Int = compareValues(o1.sort, o2.sort)
}
