/*
 * Click handler bound to one road project that passes its id to the select callback.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadProjectItem

internal class RoadProjectSelectAction(
    private val onSelect: (String) -> Unit,
    private val project: RoadProjectItem
) : () -> Unit {
    override fun invoke() {
        onSelect(project.id)
    }
}
