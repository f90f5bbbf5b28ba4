/*
 * Turns an index-and-feature key function into an index-only key lambda by fetching the feature
 * from the held list.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadFeature

internal class RoadFeatureItemKey(
    private val key: (Int, RoadFeature) -> Any,
    private val items: List<RoadFeature>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
