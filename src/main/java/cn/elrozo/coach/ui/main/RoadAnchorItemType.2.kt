package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadAnchor

private class RoadAnchorItemType(
    private val items: List<RoadAnchor>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index is still checked against the list; all anchors share one null content type.
        items[index]
        return null
    }
}
