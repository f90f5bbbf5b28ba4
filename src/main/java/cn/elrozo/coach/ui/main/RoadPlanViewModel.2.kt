package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.RoadPlanCollector
import cn.elrozo.coach.data.road.RoadPlanDraft
import cn.elrozo.coach.data.road.RoadPlanDraftScan
import cn.elrozo.coach.data.road.RoadPlanRepository
import cn.elrozo.coach.data.road.RoadPlanStoredDraft
import cn.elrozo.coach.data.road.RoadPlanSummary
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class RoadPlanViewModel(
    private val repository: RoadPlanRepository?,
    private val collectionEngine: RoadPlanCollectionEngine,
    private val draftStore: RoadPlanDraftStore,
    private val controlStore: RoadPlanControlStore,
    private val threePointRejectNotifier: () -> Unit,
    private val quickVideoRecorder: RoadPlanQuickVideoRecorder? = null,
) : ViewModel() {
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val _uiState = MutableStateFlow(RoadPlanUiState())

    private var collector: RoadPlanCollector? = null
    private val pendingLocalDrafts = linkedMapOf<Long, RoadPlanDraft>()
    private val localSaveJobs = mutableMapOf<Long, Job>()
    private var detailLoadGeneration = 0L
    private var activeCollectionLoad: RoadDetailLoadRequest? = null
    private var pendingCollectionLoad: RoadDetailLoadRequest? = null
    private var queuedCollectionLoad: RoadDetailLoadRequest? = null
    private var collectorReplacementInProgress = false

    private companion object

    fun loadList(subject: Int?, completedOnly: Boolean) {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, message = "") }
            // Completed-only lists never include local drafts, so the disk scan is skipped.
            val localScanResult = if (completedOnly) {
                Result.success(RoadPlanDraftScan(emptyList(), emptyList()))
            } else {
                runCatching {
                    withContext(ioDispatcher) { draftStore.scan() }
                }
            }
            // A failed local scan leaves the current summaries untouched instead of showing a list
            // without drafts.
            localScanResult.exceptionOrNull()?.let { error ->
                _uiState.update {
                    it.copy(
                        loading = false,
                        message = "本地草稿列表读取失败，已保留当前列表：" + (error.message ?: ""),
                    )
                }
                return@launch
            }
            val scan = localScanResult.getOrThrow()

            // The draft open in the collector replaces its stored copy; it keeps the stored
            // timestamp only when no local save is pending or running for it.
            val activeDraft = collector?.draft?.let { draft ->
                val storedUpdatedAt = scan.drafts.firstOrNull { it.draft.id == draft.id }?.updatedAtSeconds
                // A draft with a queued or running save has unsaved edits, so it gets the current
                // time in seconds instead of the stored timestamp.
                val dirty = pendingLocalDrafts.containsKey(draft.id) ||
                    localSaveJobs[draft.id]?.isActive == true
                RoadPlanStoredDraft(
                    draft,
                    if (!dirty && storedUpdatedAt != null) storedUpdatedAt else System.currentTimeMillis() / 1000L,
                )
            }
            // associateBy keeps the last value per id, so the collector's draft placed after the
            // scan results wins over its stored copy.
            val localDrafts = (scan.drafts + listOfNotNull(activeDraft))
                .associateBy { it.draft.id }
                .values
                .filter {
                    !completedOnly && it.draft.status != "completed" &&
                        (subject == null || it.draft.subject == subject)
                }

            val remoteResult = repository?.let { repo ->
                runCatching { repo.list(subject, if (completedOnly) "completed" else null) }
            }
            // A missing repository or a failed remote call both leave an empty remote list; the
            // reason goes into the message.
            val remoteSummaries = remoteResult?.getOrNull() ?: emptyList()
            val messages = buildList {
                if (repository == null) {
                    add("缺少全新线路 API 配置")
                }
                remoteResult?.exceptionOrNull()?.let { error ->
                    add(error.message ?: "服务端线路列表加载失败")
                }
                if (scan.corruptDraftIds.isNotEmpty()) {
                    add("本地草稿 ${scan.corruptDraftIds.joinToString()} 已损坏，未用它覆盖服务端摘要")
                }
            }
            _uiState.update { state ->
                val summaries: List<RoadPlanSummary> = mergeRoadPlanSummaries(remoteSummaries, localDrafts)
                state.copy(
                    loading = false,
                    summaries = summaries,
                    draftIds = localDrafts.mapTo(LinkedHashSet()) { it.draft.id },
                    corruptDraftIds = scan.corruptDraftIds.takeUnless { completedOnly }?.toSet() ?: emptySet(),
                    message = messages.joinToString("；"),
                )
            }
        }
    }

    fun loadDetail(id: Long, forCollection: Boolean = false) {
        // Every request gets a fresh generation, so any earlier request becomes stale even when it
        // targets the same id.
        val request = RoadDetailLoadRequest(id, ++detailLoadGeneration)
        if (forCollection) {
            queuedCollectionLoad = request
            enqueueCollectionInput(RoadCollectionInput.OpenDraft(request))
            return
        }
        // A non-collection detail load supersedes any collection open still waiting, so both
        // queued and pending slots are cleared.
        queuedCollectionLoad = null
        pendingCollectionLoad = null
        loadDetailNow(request, forCollection = false)
    }

    fun cancelCollectionLoad(id: Long) {
        // Bumping the generation makes the cancelled request stale for isCurrentLoad.
        queuedCollectionLoad?.takeIf { it.id == id }?.let { request ->
            queuedCollectionLoad = null
            // The generation is only bumped when the cancelled request is still the newest, so a
            // later request for another id is not made stale.
            if (request.generation == detailLoadGeneration) detailLoadGeneration++
        }
        pendingCollectionLoad?.takeIf { it.id == id }?.let { request ->
            pendingCollectionLoad = null
            if (request.generation == detailLoadGeneration) detailLoadGeneration++
        }
        // An active load keeps its slot; only its generation is invalidated, so its result is
        // ignored when it finishes.
        activeCollectionLoad?.takeIf { it.id == id }?.let { request ->
            if (request.generation == detailLoadGeneration) detailLoadGeneration++
        }
    }

    private fun startPendingCollectionLoad() {
        // A pending collection load is dropped once a newer loadDetail or cancelCollectionLoad has
        // advanced the generation, so only the latest request opens in the collector.
        pendingCollectionLoad?.let { request ->
            if (!isCurrentLoad(request)) {
                pendingCollectionLoad = null
                return
            }
            // The request stays pending while a collector replacement or save is running, and this
            // returns without clearing it so a later call can start it.
            if (collectorReplacementInProgress || _uiState.value.saving) {
                _uiState.update {
                    it.copy(message = "当前线路操作尚未结束，稍后自动打开目标草稿")
                }
                return
            }
            pendingCollectionLoad = null
            activeCollectionLoad = request
            loadDetailNow(request, forCollection = true)
        }
    }
}
