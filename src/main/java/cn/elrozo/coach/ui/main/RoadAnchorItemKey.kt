package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadAnchor

/**
 * Adapts a two-argument key function to the per-index form a lazy list expects, passing the anchor
 * at that index.
 */
private class RoadAnchorItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<RoadAnchor>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
