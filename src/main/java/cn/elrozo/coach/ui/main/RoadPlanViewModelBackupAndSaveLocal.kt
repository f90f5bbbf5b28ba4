package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadPlanDraft
import kotlinx.coroutines.sync.withLock

/**
 * The backup is written before current is saved, and both run under localSaveMutex so another
 * local save can't interleave.
 */
private suspend fun RoadPlanViewModel.backupAndSaveLocal(backup: RoadPlanDraft, current: RoadPlanDraft) {
    localSaveMutex.withLock {
        draftStore.backup(backup)
        draftStore.save(current)
    }
}
