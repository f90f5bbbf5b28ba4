/*
 * Content-type lambda for feature rows that always returns null, so every row shares one type.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadFeature

internal class RoadFeatureItemType(
    private val items: List<RoadFeature>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
