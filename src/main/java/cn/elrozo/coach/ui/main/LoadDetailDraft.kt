package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadPlanDraft

/**
 * 从本地草稿存储读取指定路线的草稿。
 */
internal suspend fun RoadPlanViewModel.loadDetailDraft(id: Long): RoadPlanDraft? =
    draftStore.load(id)
