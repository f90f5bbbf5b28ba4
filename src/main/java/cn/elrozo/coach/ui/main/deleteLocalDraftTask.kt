package cn.elrozo.coach.ui.main

import kotlinx.coroutines.sync.withLock

/**
 * Shares the mutex with saves, so a delete never interleaves with a write.
 */
internal suspend fun RoadPlanViewModel.deleteLocalDraftTask(id: Long) { localSaveMutex.withLock { draftStore.delete(id) } }
