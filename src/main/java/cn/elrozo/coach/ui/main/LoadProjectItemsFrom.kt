package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.road.RoadProjectItem

/**
 * 拉取项目列表。
 */
internal suspend fun loadProjectItemsFrom(
    repository: RoadConfigRepository,
): List<RoadProjectItem> = repository.loadProjectList(3)
