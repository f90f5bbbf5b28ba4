package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadPlanDraftScan

/**
 * 扫描本地草稿存储。
 */
internal suspend fun RoadPlanViewModel.scanDrafts(): RoadPlanDraftScan =
    draftStore.scan()
