package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadPlanDraft
import kotlinx.coroutines.Job

/**
 * 排队一次本地保存：immediate 时先取消上一个保存任务并等它结束，再立即写入；
 * 否则延后 1 s 写入。
 */
internal suspend fun RoadPlanViewModel.runQueuedLocalSave(immediate: Boolean, previous: Job?, draft: RoadPlanDraft) {
    if (immediate) {
        previous?.cancel()
        // Joining after cancel lets the previous save finish stopping before this immediate write
        // begins, so they never overlap.
        previous?.join()
    }
    drainLocalSaves(draft.id, if (immediate) 0L else 1_000L)
}
