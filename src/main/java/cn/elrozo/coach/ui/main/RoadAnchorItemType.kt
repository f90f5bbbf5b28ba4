/*
 * Gives the content type for each anchor row; every index yields null.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadAnchor

internal class RoadAnchorItemType(private val items: List<RoadAnchor>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item still throws for an index outside the list.
        items[index]
        return null
    }
}
