/*
 * Function object that returns a road project's id field.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadProjectItem

private object RoadProjectIdGetter : (RoadProjectItem) -> String {
    override fun invoke(project: RoadProjectItem): String = project.id
}
