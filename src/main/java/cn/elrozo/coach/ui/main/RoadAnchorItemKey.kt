/*
 * Turns a key function that takes an index and an anchor into an index-only key lookup for lazy
 * lists.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadAnchor

internal class RoadAnchorItemKey(
    private val key: (Int, RoadAnchor) -> Any,
    private val items: List<RoadAnchor>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
