package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import cn.elrozo.coach.data.road.RoadPlanCollector
import cn.elrozo.coach.data.road.RoadPlanDraft
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class RoadPlanViewModel(
    private val localDraftStore: LocalDraftStore,
) : ViewModel() {
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    internal val _uiState = MutableStateFlow(RoadPlanUiState())
    private val collectionInputs = Channel<RoadCollectionInput>(Channel.UNLIMITED)
    internal var collector: RoadPlanCollector? = null
    private var detailLoadGeneration = 0L
    private val pendingLocalDrafts = mutableMapOf<Long, RoadPlanDraft>()
    private val localSaveJobs = mutableMapOf<Long, Job>()

    private suspend fun backupAndDeleteLocal(backup: RoadPlanDraft) {
        // Removing the pending draft first keeps a failed-save retry from re-writing a draft that
        // is about to be deleted.
        pendingLocalDrafts.remove(backup.id)
        val job = localSaveJobs[backup.id]
        // Cancelling alone does not stop an in-flight write; joining waits for it to finish so it
        // cannot land after the backup-and-delete below.
        job?.cancel()
        job?.join()
        // Drop the entry only if no newer save job was registered while waiting.
        if (localSaveJobs[backup.id] == job) {
            localSaveJobs.remove(backup.id)
        }
        withContext(ioDispatcher) { localDraftStore.backupAndDelete(backup) }
    }

    internal suspend fun deleteLocalDraft(id: Long) {
        pendingLocalDrafts.remove(id)
        val job = localSaveJobs[id]
        job?.cancel()
        job?.join()
        // Drop the entry only if no newer save job was registered while waiting.
        if (localSaveJobs[id] == job) {
            localSaveJobs.remove(id)
        }
        withContext(ioDispatcher) { localDraftStore.deleteDraft(id) }
    }

    private suspend fun persistBeforeCollectorReplacement(
        active: RoadPlanCollector,
        loadGeneration: Long? = null,
    ): Boolean {
        // The paused draft is what gets flushed, so the saved copy records collection as stopped
        // before another collector takes over.
        val paused = active.pause(null, "已暂停并保存本机草稿")
        return runCatching { flushLocalSave(paused) }.fold(
            onSuccess = { true },
            onFailure = { throwable ->
                if (loadGeneration == null || loadGeneration == detailLoadGeneration) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            draft = paused,
                            saveMessage = "无法切换线路：${throwable.localSaveMessage()}",
                        )
                    }
                }
                false
            },
        )
    }

    private fun retainDraftAfterQueuedSaveFailure(
        snapshot: RoadPlanDraft,
        throwable: Throwable,
    ) {
        val active = collector
        val activeDraft = active?.draft
        // Only the collector still recording this draft is paused; a snapshot of another draft is
        // kept as it was.
        val pausedSnapshot = if (active != null && activeDraft?.id == snapshot.id) {
            active.pause(null, "本地草稿保存失败，已暂停采集")
        } else {
            snapshot
        }
        pendingLocalDrafts[pausedSnapshot.id] = pausedSnapshot
        _uiState.update {
            val currentDraft = active?.draft
            // The shown draft changes only when the active collector still holds this draft's id,
            // otherwise the current screen draft stays.
            val nextDraft = if (
                active != null &&
                currentDraft?.id == pausedSnapshot.id
            ) {
                pausedSnapshot
            } else {
                it.draft
            }
            it.copy(
                draft = nextDraft,
                saveMessage = throwable.localSaveMessage(),
            )
        }
    }

    internal fun Throwable.localSaveMessage(): String =
        "本地草稿保存失败，未提交服务端：${message.orEmpty()}"

    private fun missingApi() {
        _uiState.update { it.copy(saveMessage = "缺少全新线路 API 配置") }
    }

    override fun onCleared() {
        // Closing the channel ends the loop reading collection inputs; inputs still buffered are
        // not taken in.
        collectionInputs.close()
        super.onCleared()
    }

    private companion object
}
