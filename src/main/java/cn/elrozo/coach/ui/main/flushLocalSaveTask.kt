package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadPlanDraft
import kotlinx.coroutines.sync.withLock

/**
 * Serialised with deletes through the same mutex, so saves and deletes run one at a time.
 */
internal suspend fun RoadPlanViewModel.flushLocalSaveTask(draft: RoadPlanDraft) { localSaveMutex.withLock { draftStore.save(draft) } }
