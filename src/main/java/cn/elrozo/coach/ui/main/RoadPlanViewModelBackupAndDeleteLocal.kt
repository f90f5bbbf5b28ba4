package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadPlanDraft
import kotlinx.coroutines.sync.withLock

/**
 * Holding localSaveMutex keeps the backup and delete together, so no other save can run between
 * them.
 */
private suspend fun RoadPlanViewModel.backupAndDeleteLocal(backup: RoadPlanDraft) {
    localSaveMutex.withLock {
        draftStore.backup(backup)
        draftStore.delete(backup.id)
    }
}
