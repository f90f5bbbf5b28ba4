package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.RoadPlanCollector
import cn.elrozo.coach.data.road.RoadPlanDraft
import cn.elrozo.coach.data.road.RoadPlanRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RoadPlanViewModel(
    private val repository: RoadPlanRepository,
) : ViewModel() {

    private var collector: RoadPlanCollector? = null
    private val _uiState = MutableStateFlow(RoadPlanUiState())
    /**
     * Holds the newest unsaved draft per id. Entries stay after a failed write so a later save can
     * retry them.
     */
    private val pendingLocalDrafts = mutableMapOf<Long, RoadPlanDraft>()
    private val localSaveJobs = mutableMapOf<Long, Job>()

    // Re-reads the server copy after a version conflict and reconciles the local draft.
    // Returns true only when the server turned out to be a safe prefix and one retry should follow.
    private suspend fun resolveConflict(
        repo: RoadPlanRepository,
        active: RoadPlanCollector,
        allowPrefixRetry: Boolean,
    ): Boolean {
        val cancelled = active.cancelCompleting("\u68c0\u6d4b\u5230\u7248\u672c\u51b2\u7a81\uff0c\u6b63\u5728\u8bfb\u53d6\u670d\u52a1\u7aef")
        // The cancelled draft is persisted before the server is read. If that local write fails,
        // reconciliation stops so local edits are not reconciled against an unsaved copy.
        runCatching { flushLocalSave(cancelled) }.exceptionOrNull()?.let { error ->
            _uiState.update { it.copy(isSaving = false, draft = cancelled, status = localSaveMessage(error)) }
            return false
        }
        _uiState.update { it.copy(isSaving = true, draft = cancelled, status = cancelled.selectionState) }
        // When the server read fails, the draft is still marked as conflicting and saved locally,
        // and the save error takes precedence in the status.
        val remote = runCatching { repo.detail(cancelled.id) }.getOrElse { readError ->
            val failed = active.markConflict("\u7248\u672c\u51b2\u7a81\u4e14\u670d\u52a1\u7aef\u8be6\u60c5\u8bfb\u53d6\u5931\u8d25\uff1a" + readError.message.orEmpty())
            val failedSaveError = runCatching { flushLocalSave(failed) }.exceptionOrNull()
            _uiState.update {
                it.copy(
                    isSaving = false,
                    draft = failed,
                    status = failedSaveError?.let { error -> localSaveMessage(error) } ?: failed.selectionState,
                )
            }
            return false
        }
        // Here the server already holds the completed draft, so the local cache is removed. A
        // cleanup failure only changes the message and does not undo completion.
        return if (confirmsCompletedDraft(remote, cancelled)) {
            val completed = active.applyRemote(remote.toWriteResult(), cancelled.localRevision)
            val cleanupError = runCatching { deleteLocalDraft(completed.id) }.exceptionOrNull()
            _uiState.update {
                it.copy(
                    isSaving = false,
                    draft = completed,
                    remote = null,
                    status = cleanupError?.let { error -> "\u7ebf\u8def\u5df2\u5b8c\u6210\uff0c\u4f46\u672c\u5730\u7f13\u5b58\u6e05\u7406\u5931\u8d25\uff1a" + error.message.orEmpty() } ?: "\u7ebf\u8def\u5df2\u5b8c\u6210",
                )
            }
            loadList(completed.subject)
            false
        } else {
            val rebased = rebaseVersionIfServerPrefix(cancelled, remote.toDraft())
            // The prefix retry happens at most once, because callers pass allowPrefixRetry. The
            // rebased draft gets a fresh collector that replaces the active one.
            if (allowPrefixRetry && rebased != null) {
                collector = RoadPlanCollector(rebased)
                val retrySave = runCatching { flushLocalSave(collector!!.draft) }.exceptionOrNull()
                if (retrySave != null) {
                    _uiState.update {
                        it.copy(
                            isSaving = false,
                            draft = collector!!.draft,
                            status = localSaveMessage(retrySave),
                        )
                    }
                    false
                } else {
                    _uiState.update {
                        it.copy(
                            isSaving = false,
                            draft = collector!!.draft,
                            remote = null,
                            status = "\u670d\u52a1\u7aef\u662f\u672c\u5730\u5b89\u5168\u524d\u7f00\uff0c\u81ea\u52a8\u91cd\u8bd5\u4e00\u6b21",
                        )
                    }
                    true
                }
            } else {
                // For a real conflict, the server copy is kept in remote so both versions can be
                // compared.
                val conflict = active.markConflict()
                val conflictBackupError = runCatching {
                    backupAndSaveLocal(conflict, conflict)
                }.exceptionOrNull()
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        draft = conflict,
                        remote = remote,
                        status = conflictBackupError?.let { error -> localSaveMessage(error) }
                            ?: conflict.selectionState,
                    )
                }
                false
            }
        }
    }

    private fun queueLocalSave(draft: RoadPlanDraft, immediate: Boolean = false) {
        pendingLocalDrafts[draft.id] = draft
        val active = localSaveJobs[draft.id]
        // A new job starts only when none is running for this id or when an immediate save is
        // forced. Otherwise the running job picks up the newer draft from pendingLocalDrafts, so
        // repeated edits within the delay collapse into one write of the latest copy.
        if (immediate || active == null || active.isActive.not()) {
            localSaveJobs[draft.id] = viewModelScope.launch {
                // Non-immediate saves wait 400 ms so bursts of edits collapse into one write.
                // Immediate saves skip the wait.
                if (immediate.not()) delay(400)
                val latest = pendingLocalDrafts[draft.id] ?: return@launch
                runCatching { repository.saveLocal(latest) }
                    .onFailure { saveError ->
                        _uiState.update {
                            // A failure is reported only while the same draft is still on screen,
                            // so an older draft's error never replaces another draft's status.
                            if (it.draft?.id != latest.id) return@update it
                            it.copy(status = localSaveMessage(saveError))
                        }
                    }
                    .onSuccess {
                        val current = pendingLocalDrafts[latest.id]
                        pendingLocalDrafts.remove(latest.id)
                        // If a newer draft was queued while this write ran, it is written at once.
                        // Equality with the saved copy means nothing changed and no further write
                        // is needed.
                        if (current != latest) queueLocalSave(current ?: return@launch, immediate = true)
                    }
                localSaveJobs.remove(draft.id)
            }
        }
    }

    private fun flushLocalSaveAsync(draft: RoadPlanDraft) {
        queueLocalSave(draft, immediate = true)
    }

    private companion object
}
