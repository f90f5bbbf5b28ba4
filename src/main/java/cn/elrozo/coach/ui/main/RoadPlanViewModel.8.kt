package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import cn.elrozo.coach.data.road.RoadPlanDraft
import cn.elrozo.coach.data.road.RoadPlanDraftStorage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RoadPlanViewModel(
    private val draftStore: RoadPlanDraftStorage,
    private val ioDispatcher: CoroutineDispatcher,
    private val settingsRepository: SettingsRepository,
    private val onlineRouteProviderFactory: (() -> OnlineRouteProvider)? = null
) : ViewModel() {
    private val localSaveMutex = Mutex()
    private val pendingLocalDrafts = mutableMapOf<Long, RoadPlanDraft>()
    private val localSaveJobs = mutableMapOf<Long, Job>()
    private val onlineSaveJobs = mutableMapOf<Long, Job>()
    private val onlineSaveGenerations = mutableMapOf<Long, Long>()
    private val backupEntries = mutableListOf<RoadPlanDraftBackupEntry>()
    private val anchorCommands = anchorCommandDispatcher()

    private suspend fun drainLocalSaves(
        draftId: Long,
        initialDelayMillis: Long
    ) {
        try {
            if (initialDelayMillis > 0) delay(initialDelayMillis)
            // Keep writing while newer drafts get queued during a save.
            while (true) {
                val candidate = pendingLocalDrafts[draftId] ?: break
                try {
                    writeLocalCandidate(candidate)
                    // Clear the slot only if no newer draft replaced it during the write;
                    // equality, not identity, so an equal re-queued draft also counts as saved.
                    if (pendingLocalDrafts[draftId] == candidate) pendingLocalDrafts.remove(draftId)
                    if (!pendingLocalDrafts.containsKey(draftId)) break
                    delay(1_000)
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so a flush or backup can stop this loop without it
                    // being treated as a failed save.
                    throw cancelled
                } catch (error: Throwable) {
                    // Keep the newest queued draft, falling back to the one that failed, then stop
                    // draining instead of retrying.
                    retainDraftAfterQueuedSaveFailure(
                        snapshot = pendingLocalDrafts[draftId] ?: candidate,
                        error = error
                    )
                    return
                }
            }
        } finally {
            // Another save may have replaced this job in the map; remove the entry only when it is
            // still this coroutine's own job.
            val job = currentCoroutineContext()[Job]
            if (localSaveJobs[draftId] === job) localSaveJobs.remove(draftId)
        }
    }

    private suspend fun writeLocalCandidate(draft: RoadPlanDraft) {
        // The mutex keeps queued writes for different drafts from reaching the store at the same
        // time.
        withContext(ioDispatcher) { localSaveMutex.withLock { draftStore.save(draft) } }
    }

    private suspend fun flushLocalSave(draft: RoadPlanDraft) {
        pendingLocalDrafts[draft.id] = draft
        val activeJob = localSaveJobs[draft.id]
        activeJob?.cancel()
        // Wait for the cancelled drain to finish so its write cannot land after this flush.
        activeJob?.join()
        if (localSaveJobs[draft.id] === activeJob) localSaveJobs.remove(draft.id)
        if (pendingLocalDrafts[draft.id] == draft) pendingLocalDrafts.remove(draft.id)
        try {
            withContext(ioDispatcher) { flushDraftToStore(draft) }
        } catch (error: Throwable) {
            // On failure the draft is put back in the queue so a later save can still write it.
            pendingLocalDrafts[draft.id] = draft
            throw error
        }
    }

    private suspend fun backupAndSaveLocal(backup: RoadPlanDraft, current: RoadPlanDraft) {
        // The backup writes current directly, so any queued copy is dropped before the running
        // drain is stopped.
        pendingLocalDrafts.remove(current.id)
        val activeJob = localSaveJobs[current.id]
        activeJob?.cancel()
        activeJob?.join()
        if (localSaveJobs[current.id] === activeJob) localSaveJobs.remove(current.id)
        try {
            withContext(ioDispatcher) { backupDraftToStore(backup, current) }
        } catch (error: Throwable) {
            pendingLocalDrafts[current.id] = current
            throw error
        }
    }

}
