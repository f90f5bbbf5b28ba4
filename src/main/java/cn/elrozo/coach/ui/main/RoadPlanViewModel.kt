/*
 * Runs the road plan screens: it lists plans by merging local drafts with the server list, loads
 * plan details, and keeps one RoadPlanCollector for the draft being recorded. Collection actions
 * are sent into an unlimited channel. A single coroutine started in init reads that channel and
 * drops any input whose draft id no longer matches the collector's draft. Any step that may
 * replace the collector or write to the server sets collectorReplacementInProgress or the saving
 * flag, and a collection load that arrives meanwhile waits until startPendingCollectionLoad runs
 * from that step's finally block. Local writes go through one debounced job per draft and a shared
 * mutex. Completion first saves locally, then saves to the server, and then checks the result
 * against the server copy.
 */
package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.network.ApiException
import cn.elrozo.coach.data.road.RoadCollectionIntent
import cn.elrozo.coach.data.road.RoadFeatureTemplate
import cn.elrozo.coach.data.road.RoadPlanCollector
import cn.elrozo.coach.data.road.RoadPlanCreateRequest
import cn.elrozo.coach.data.road.RoadPlanDetail
import cn.elrozo.coach.data.road.RoadPlanDraft
import cn.elrozo.coach.data.road.RoadPlanDraftCorruptException
import cn.elrozo.coach.data.road.RoadPlanDraftScan
import cn.elrozo.coach.data.road.RoadPlanDraftStorage
import cn.elrozo.coach.data.road.RoadPlanEditRequest
import cn.elrozo.coach.data.road.RoadPlanRepository
import cn.elrozo.coach.data.road.RoadPlanSaveRequest
import cn.elrozo.coach.data.road.RoadPlanStoredDraft
import cn.elrozo.coach.data.road.RoadPlanSummary
import cn.elrozo.coach.data.road.RoadPlanWriteResult
import cn.elrozo.coach.data.road.roadPlanDistance
import cn.elrozo.coach.location.LocationSelectionSnapshot
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * When repository is null, every server operation only posts the missing-API message, and listing
 * shows local drafts alone. All draftStore calls run on ioDispatcher.
 */
class RoadPlanViewModel(
    private val repository: RoadPlanRepository?,
    private val draftStore: RoadPlanDraftStorage,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {

    private companion object {
        /**
         * This is the wait before a queued save's first write and between writes that
         * drainLocalSaves repeats for one draft. Immediate saves skip only the first wait.
         */
        const val LOCAL_SAVE_INTERVAL_MILLIS = 1000L
    }

    private val _uiState = MutableStateFlow(RoadPlanUiState())
    val uiState: StateFlow<RoadPlanUiState> = _uiState.asStateFlow()
    /**
     * Holds the newest copy of each draft that has not yet been written. An entry is removed only
     * when that exact copy was stored, and a failed write puts it back. loadList treats a present
     * entry as unsaved.
     */
    private val pendingLocalDrafts = mutableMapOf<Long, RoadPlanDraft>()
    /**
     * Holds at most one save job per draft id. Each job removes its own entry in finally, and only
     * while it is still the registered job, so a newer job's entry survives.
     */
    private val localSaveJobs = mutableMapOf<Long, Job>()
    /**
     * Every draftStore save, backup and delete takes this lock, so store calls from different save
     * jobs and flushes never overlap.
     */
    private val localSaveMutex = Mutex()
    /**
     * The channel is unlimited, so trySend fails only after onCleared closes it.
     */
    private val collectionInputs = Channel<RoadCollectionInput>(Channel.UNLIMITED)

    private var collector: RoadPlanCollector? = null
    /**
     * Set while the collector may be swapped: a collection load, a create, or taking or
     * overwriting a server conflict. updateDraft, handleSelection and the guarded public actions
     * refuse to run while it is true.
     */
    private var collectorReplacementInProgress = false
    /**
     * Holds the collection load that owns collectorReplacementInProgress. Only that load clears
     * the flag in loadDetailNow's finally.
     */
    private var activeCollectionLoad: RoadDetailLoadRequest? = null
    /**
     * Holds a collection load that was taken from the channel but had to wait for a busy
     * operation. startPendingCollectionLoad retries it.
     */
    private var pendingCollectionLoad: RoadDetailLoadRequest? = null
    /**
     * Holds a collection load that was sent into the channel and not yet taken out. Only the
     * newest one is kept.
     */
    private var queuedCollectionLoad: RoadDetailLoadRequest? = null
    /**
     * This request is reused while its normalized fields stay the same, so a retried create sends
     * the same clientCreateId. It is cleared after a successful create or by cancelCreate.
     */
    private var pendingCreate: RoadPlanCreateRequest? = null
    /**
     * Increases on every loadDetail call and on each cancel of the newest collection load. A load
     * acts only while its generation still equals this value.
     */
    private var detailLoadGeneration = 0L

    init {
        // Inputs are handled one at a time, in the order they were queued; inputs for a draft
        // other than the collector's current one are dropped.
        viewModelScope.launch {
            // The loop ends when onCleared closes the channel. viewModelScope runs on the main
            // dispatcher, so the mutable fields here are read and written from one thread.
            for (input in collectionInputs) {
                when (input) {
                is RoadCollectionInput.OpenDraft -> {
                    // Clears the queued marker only if no newer loadDetail has replaced it while
                    // this input waited.
                    if (queuedCollectionLoad == input.request) queuedCollectionLoad = null
                    // A request that a newer loadDetail or cancelCollectionLoad made stale is
                    // dropped here without any message.
                    if (isCurrentLoad(input.request)) {
                        pendingCollectionLoad = input.request
                        startPendingCollectionLoad()
                    }
                }

                is RoadCollectionInput.CreateDraft -> {
                    // Creates only if the collector still holds the draft it held when create()
                    // was called and the request is still pendingCreate. After cancelCreate, or a
                    // create with other fields, the queued input does nothing.
                    if (collector?.draft?.id == input.draftId && pendingCreate == input.request) {
                        createNow(input.request)
                    }
                }

                is RoadCollectionInput.Selection -> if (input.draftId != null && collector?.draft?.id == input.draftId) handleSelection(input.snapshot)
                is RoadCollectionInput.Start -> if (input.draftId != null && collector?.draft?.id == input.draftId) startNow(input.snapshot)
                is RoadCollectionInput.Pause -> if (input.draftId != null && collector?.draft?.id == input.draftId) pauseNow(input.snapshot, input.reason)
                is RoadCollectionInput.MarkAnchor -> if (input.draftId != null && collector?.draft?.id == input.draftId) markAnchorNow(
                    input.pressElapsedRealtimeNanos,
                    input.pressTimeMs,
                    input.snapshot
                )

                is RoadCollectionInput.MarkProjectStart -> if (input.draftId != null && collector?.draft?.id == input.draftId) markProjectStartNow(
                    input.template,
                    input.pressElapsedRealtimeNanos,
                    input.pressTimeMs,
                    input.snapshot
                )

                is RoadCollectionInput.MarkProjectEnd -> if (input.draftId != null && collector?.draft?.id == input.draftId) markProjectEndNow(
                    input.pressElapsedRealtimeNanos,
                    input.pressTimeMs,
                    input.snapshot
                )

                is RoadCollectionInput.ResumeProject -> if (input.draftId != null && collector?.draft?.id == input.draftId) resumeProjectNow(input.clientId)
                is RoadCollectionInput.DeferActiveProject -> if (input.draftId != null && collector?.draft?.id == input.draftId) deferActiveProjectNow()
                is RoadCollectionInput.Complete -> if (input.draftId != null && collector?.draft?.id == input.draftId) completeNow()
                }
            }
        }
    }

    /**
     * Builds the plan list from three sources: a local storage scan (skipped when completedOnly),
     * the live collector draft, and the server list. A failed local scan aborts and keeps the old
     * list. A failed server call only adds to the message, and local drafts are still listed.
     */
    fun loadList(subject: Int?, completedOnly: Boolean) {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, message = "") }
            val localScanResult = if (completedOnly) {
                // Completed plans never come from local storage, so an empty scan stands in for
                // the read.
                Result.success(RoadPlanDraftScan(emptyList(), emptyList()))
            } else {
                runCatching {
                    withContext(ioDispatcher) { draftStore.scan() } // 扫描本地草稿存储。
                }
            }
            localScanResult.exceptionOrNull()?.let { error ->
                _uiState.update {
                    it.copy(
                        loading = false,
                        message = "本地草稿列表读取失败，已保留当前列表：" + (error.message ?: ""),
                    )
                }
                // Returns before the list is touched, so the list on screen stays as it was.
                return@launch
            }
            val scan = localScanResult.getOrThrow()

            // The draft open in the collector replaces its stored copy; it keeps the stored
            // timestamp only when no local save is pending or running for it.
            val activeDraft = collector?.draft?.let { draft ->
                val storedUpdatedAt = scan.drafts.firstOrNull { it.draft.id == draft.id }?.updatedAtSeconds
                val dirty = pendingLocalDrafts.containsKey(draft.id) ||
                    localSaveJobs[draft.id]?.isActive == true
                RoadPlanStoredDraft(
                    draft,
                    if (!dirty && storedUpdatedAt != null) storedUpdatedAt else System.currentTimeMillis() / 1000L,
                )
            }
            // associateBy keeps the last value for each id, and the active draft comes last, so it
            // replaces its scanned copy. The filter then drops completed drafts and other
            // subjects. When completedOnly is set, it drops every local draft.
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
            // A failed or missing server call yields an empty remote list, and the merge continues
            // with local drafts only.
            val remoteSummaries = remoteResult?.getOrNull() ?: emptyList()
            val messages = buildList {
                if (repository == null) {
                    add("缺少全新线路 API 配置")
                }
                remoteResult?.exceptionOrNull()?.let { error ->
                    add(error.message ?: "服务端线路列表加载失败")
                }
                // Corrupt local ids are named in the message and, unless completedOnly, kept in
                // corruptLocalDraftIds for the screen.
                if (scan.corruptDraftIds.isNotEmpty()) {
                    add("本地草稿 ${scan.corruptDraftIds.joinToString()} 已损坏，未用它覆盖服务端摘要")
                }
            }
            _uiState.update { state ->
                state.copy(
                    loading = false,
                    list = mergeRoadPlanSummaries(remoteSummaries, localDrafts),
                    localDraftIds = localDrafts.mapTo(LinkedHashSet()) { it.draft.id },
                    corruptLocalDraftIds = scan.corruptDraftIds.takeUnless { completedOnly }?.toSet() ?: emptySet(),
                    message = messages.joinToString("；"),
                )
            }
        }
    }

    /**
     * Every call takes a new generation, so any earlier load becomes stale. Collection loads go
     * through the channel and run after inputs queued before them. Viewing loads run at once and
     * drop any queued or pending collection load.
     */
    fun loadDetail(id: Long, forCollection: Boolean = false, message: String = "") {
        val request = RoadDetailLoadRequest(id, ++detailLoadGeneration)
        if (forCollection) {
            queuedCollectionLoad = request
            enqueueCollectionInput(RoadCollectionInput.OpenDraft(request))
            return
        }
        queuedCollectionLoad = null
        pendingCollectionLoad = null
        loadDetailNow(request, forCollection = false, message)
    }

    /**
     * A request's generation is bumped past only when it is the newest. Example: request (id 7,
     * generation 3) with current generation 3 moves the counter to 4, so the request is stale.
     * With current generation 5 nothing changes. An active load is not cleared here, so its
     * finally still releases the flag.
     */
    fun cancelCollectionLoad(id: Long) {
        // Bumping the generation makes the cancelled request stale for isCurrentLoad.
        queuedCollectionLoad?.takeIf { it.id == id }?.let { request ->
            queuedCollectionLoad = null
            if (request.generation == detailLoadGeneration) detailLoadGeneration++
        }
        pendingCollectionLoad?.takeIf { it.id == id }?.let { request ->
            pendingCollectionLoad = null
            if (request.generation == detailLoadGeneration) detailLoadGeneration++
        }
        activeCollectionLoad?.takeIf { it.id == id }?.let { request ->
            if (request.generation == detailLoadGeneration) detailLoadGeneration++
        }
    }

    /**
     * Starts the waiting collection load once no collector swap or save is running. Each busy
     * operation calls this from its finally block, so a deferred load opens automatically.
     */
    private fun startPendingCollectionLoad() {
        pendingCollectionLoad?.let { request ->
            if (!isCurrentLoad(request)) {
                pendingCollectionLoad = null
                return
            }
            // The request stays in pendingCollectionLoad while the busy message is shown, so a
            // later call can start it.
            if (collectorReplacementInProgress || _uiState.value.saving) {
                _uiState.update {
                    it.copy(message = "当前线路操作尚未结束，稍后自动打开目标草稿")
                }
                return
            }
            pendingCollectionLoad = null
            // Marking the load active before loadDetailNow lets its finally recognise the owner.
            // loadDetailNow sets collectorReplacementInProgress before it launches.
            activeCollectionLoad = request
            loadDetailNow(request, forCollection = true)
        }
    }

    // Loads a plan's detail for viewing or, with forCollection, prepares a collector for it
    // from the active collector, the local draft store or the server detail. A viewing load keeps
    // the given message.
    private fun loadDetailNow(request: RoadDetailLoadRequest, forCollection: Boolean, message: String = "") {
        val id = request.id
        // The flag is set before launching, so inputs taken from the channel before the coroutine
        // runs already see the collector as busy.
        if (forCollection) collectorReplacementInProgress = true
        viewModelScope.launch {
            try {
                // The generation is checked again after each suspension, because a newer
                // loadDetail or a cancel may have come in meanwhile.
                if (!isCurrentLoad(request)) return@launch
                _uiState.update { current ->
                    current.copy(
                        loading = true,
                        detail = if (forCollection || current.detail?.id != id) null else current.detail,
                        draft = if (forCollection) current.draft else null,
                        message = message,
                    )
                }
                if (forCollection) {
                    val activeCollector = collector
                    val activeDraft = activeCollector?.draft
                    // The requested draft is already in the collector, so it is shown without
                    // reading storage. If that draft is mid-completion, it is checked against the
                    // server instead.
                    if (activeCollector != null && activeDraft?.id == id) {
                        if (activeDraft.intent == RoadCollectionIntent.COMPLETING) {
                            reconcileCompletingDraft(request, activeCollector)
                            return@launch
                        }
                        if (!isCurrentLoad(request)) return@launch
                        _uiState.update {
                            it.copy(loading = false, detail = null, draft = activeCollector.draft, message = "")
                        }
                        return@launch
                    } else {
                        if (activeDraft?.intent != RoadCollectionIntent.COMPLETING) {
                            // Switching to another draft first pauses the current collector and
                            // writes it locally, unless it is already completed. If that write
                            // fails, the load stops and the old collector stays. A collector that
                            // is mid-completion blocks switching entirely in the branch below.
                            if (activeCollector != null && activeDraft?.intent != RoadCollectionIntent.COMPLETED && !persistBeforeCollectorReplacement(activeCollector, request.generation)) return@launch
                        } else {
                            if (!isCurrentLoad(request)) return@launch
                            _uiState.update {
                                it.copy(
                                    loading = false,
                                    draft = activeCollector?.draft,
                                    message = "当前线路完成结果尚未确认，请先重新打开该线路完成核对",
                                )
                            }
                            return@launch
                        }
                    }
                    if (!isCurrentLoad(request)) return@launch
                    // A RoadPlanDraftCorruptException shows its own message. Other read errors get
                    // the read-failure prefix. The collector is left unchanged either way.
                    val localLoad = runCatching { withContext(ioDispatcher) { draftStore.load(id) } }
                    val localDraft = localLoad.getOrElse { throwable ->
                        if (!isCurrentLoad(request)) return@launch
                        _uiState.update {
                            it.copy(
                                loading = false,
                                draft = collector?.draft,
                                message = when (throwable) {
                                    is RoadPlanDraftCorruptException -> throwable.message
                                    else -> "本地草稿读取失败：${throwable.message.orEmpty()}"
                                } ?: "本地草稿读取失败",
                            )
                        }
                        return@launch
                    }
                    if (!isCurrentLoad(request)) return@launch
                    // A stored local copy wins over the server copy. A null result means no local
                    // draft exists, and the load falls through to the server.
                    if (localDraft != null) {
                        val nextCollector = RoadPlanCollector(localDraft)
                        collector = nextCollector
                        // A stored draft that was saved mid-completion is not opened for
                        // collection until the server result is checked.
                        if (nextCollector.draft.intent == RoadCollectionIntent.COMPLETING) {
                            reconcileCompletingDraft(request, nextCollector)
                            return@launch
                        }
                        // The loaded draft is written back through the immediate save path.
                        flushLocalSaveAsync(nextCollector.draft)
                        _uiState.update {
                            it.copy(loading = false, detail = null, draft = nextCollector.draft, message = "")
                        }
                        return@launch
                    }
                }
                // No usable local draft: fall back to the server detail.
                val repo = repository
                // With no repository, a viewing load shows no draft, and a collection load keeps
                // showing the current collector's draft.
                if (repo == null) {
                    if (isCurrentLoad(request)) {
                        _uiState.update {
                            it.copy(
                                loading = false,
                                draft = collector?.draft.takeIf { forCollection },
                                message = "缺少全新线路 API 配置",
                            )
                        }
                    }
                    return@launch
                }
                runCatching { repo.detail(id) }
                    .onSuccess { detail ->
                        if (!isCurrentLoad(request)) return@onSuccess
                        // Only a server plan with status "draft" becomes the collector. Any other
                        // status is shown as read-only detail with the can't-collect message, and
                        // the previous collector stays.
                        if (forCollection && detail.status == "draft") {
                            val nextCollector = RoadPlanCollector(detail.toDraft())
                            collector = nextCollector
                            flushLocalSaveAsync(nextCollector.draft)
                            _uiState.update {
                                it.copy(loading = false, detail = detail, draft = nextCollector.draft, message = "")
                            }
                        } else {
                            _uiState.update {
                                it.copy(
                                    loading = false,
                                    detail = detail,
                                    draft = collector?.draft.takeIf { forCollection },
                                    message = if (forCollection) "该线路已完成，不能继续采集" else message,
                                )
                            }
                        }
                    }
                    .onFailure { throwable ->
                        if (!isCurrentLoad(request)) return@onFailure
                        _uiState.update {
                            it.copy(
                                loading = false,
                                draft = collector?.draft.takeIf { forCollection } ?: it.draft,
                                message = throwable.message ?: "线路详情加载失败",
                            )
                        }
                    }
            } finally {
                // The finally also runs after early returns. Only the load that owns
                // activeCollectionLoad clears the replacement flag, and then any load that waited
                // meanwhile is started.
                if (forCollection) {
                    if (activeCollectionLoad == request) {
                        activeCollectionLoad = null
                        collectorReplacementInProgress = false
                    }
                    startPendingCollectionLoad()
                }
            }
        }
    }

    private fun isCurrentLoad(request: RoadDetailLoadRequest): Boolean =
        request.generation == detailLoadGeneration

    /**
     * Settles a draft found mid-completion, whose last completion save has an unknown result. It
     * reads the server copy. Identical and completed content finishes the draft and deletes the
     * local file. A server draft that is a prefix of the local draft unlocks it with the server
     * version. Anything else becomes a conflict for the user to resolve.
     */
    private suspend fun reconcileCompletingDraft(
        request: RoadDetailLoadRequest,
        stable: RoadPlanCollector,
    ) {
        if (!isCurrentLoad(request)) return
        // 整个核对过程都以进入时的本地提交快照为准。
        val submitted = stable.draft
        // The snapshot's collector is installed and saving set before any server call, so no edit
        // or other operation can start during the check.
        collector = stable
        _uiState.update { state ->
        state.copy(
            saving = true,
            detail = null,
            draft = submitted,
            conflictServer = null,
            message = "正在核对上次完成结果",
        )
        }
        // Without a repository, the draft stays locked in its completing state and only the
        // message changes.
        val repo = repository ?: run {
            if (isCurrentLoad(request)) _uiState.update { state ->
                state.copy(
                    saving = false,
                    draft = submitted,
                    message = "完成结果尚未确认，本地草稿保持锁定；缺少全新线路 API 配置",
                )
            }
            return
        }
        val remote = runCatching { repo.detail(submitted.id) }
            .getOrElse { error ->
                if (isCurrentLoad(request)) _uiState.update { state ->
                    state.copy(
                        saving = false,
                        draft = submitted,
                        message = "完成结果尚未确认，本地草稿保持锁定：${error.message.orEmpty()}",
                    )
                }
                return
            }
        if (!isCurrentLoad(request)) return
        // confirmsCompletedDraft requires a strictly higher version, status "completed", and equal
        // identity, origin, counts and features.
        if (!remote.confirmsCompletedDraft(submitted)) {
            if (remote.status == "draft") {
                // The recovered draft must be written locally before it replaces the collector. If
                // that write fails, the locked snapshot is put back as pending and the stable
                // collector stays.
                submitted.rebaseVersionIfServerPrefix(remote.toDraft())?.let { recovered ->
                    val recoveredCollector = RoadPlanCollector(recovered)
                    val saveFailure = runCatching {
                        flushLocalSave(recoveredCollector.draft)
                    }.exceptionOrNull()
                    if (saveFailure == null) {
                        collector = recoveredCollector
                        if (isCurrentLoad(request)) _uiState.update { state ->
                            state.copy(
                                saving = false,
                                detail = remote,
                                draft = recoveredCollector.draft,
                                conflictServer = null,
                                message = "服务端未完成，已恢复本机草稿，可继续采集",
                            )
                        }
                    } else {
                        pendingLocalDrafts[submitted.id] = submitted
                        collector = stable
                        if (isCurrentLoad(request)) _uiState.update { state ->
                            state.copy(
                                saving = false,
                                draft = submitted,
                                message = "无法安全恢复草稿，仍保持锁定：${saveFailure.localSaveMessage()}",
                            )
                        }
                    }
                    return
                }
            }
            val message = if (remote.status == "completed") {
                "服务端已完成，但内容与本地提交快照不一致，请选择保留版本"
            } else {
                "完成结果核对发现服务端草稿已变化，请选择处理方式"
            }
            // The submitted snapshot is backed up and the conflict draft stored in one lock hold.
            // A storage failure changes only the message, and the conflict is still offered with
            // the server copy.
            val conflicted = stable.markConflict(message)
            val saveFailure = runCatching {
                backupAndSaveLocal(submitted, conflicted)
            }.exceptionOrNull()
            if (isCurrentLoad(request)) _uiState.update { state ->
                state.copy(
                    saving = false,
                    detail = remote,
                    draft = conflicted,
                    conflictServer = remote,
                    message = saveFailure?.localSaveMessage() ?: conflicted.selectionState,
                )
            }
            return
        }
        // The server copy is applied as a write result against the snapshot's localRevision.
        val completed = stable.applyRemote(remote.toWriteResult(), submitted.localRevision)
        // 服务端事实与本地快照已一致，清理缓存失败只在提示中说明。
        val cleanupFailure = runCatching { deleteLocalDraft(completed.id) }.exceptionOrNull()
        if (isCurrentLoad(request)) {
            _uiState.update { state ->
            state.copy(
                saving = false,
                detail = remote,
                draft = completed,
                conflictServer = null,
                message = cleanupFailure?.let {
                    "已确认线路完成，但本地缓存清理失败：${it.message.orEmpty()}"
                } ?: "已确认线路完成",
            )
            }
            // The list reloads only if this check is still the current load.
            loadList(completed.subject, false)
        }
    }

    /**
     * The busy and completing checks run here and again in createNow, because state can change
     * while the input waits in the channel. Example: create("  A ", 1, 5, "S") and then
     * create("A", 1, 5, "S ") normalize to the same fields, so the second call reuses the first
     * request and its clientCreateId.
     */
    fun create(name: String, subject: Int, fieldId: Long, startLabel: String) {
        if (repository == null) return missingApi()
        if (collectorReplacementInProgress || _uiState.value.saving) return _uiState.update {
            it.copy(message = "当前线路操作尚未结束，暂不能新建草稿")
        }
        if (collector?.draft?.intent == RoadCollectionIntent.COMPLETING) return _uiState.update {
            it.copy(message = "当前线路完成结果尚未确认，暂不能新建草稿")
        }
        val normalizedName = name.trim()
        val normalizedStart = startLabel.trim()
        val request = pendingCreate?.takeIf {
            it.name == normalizedName && it.subject == subject &&
                it.fieldId == fieldId && it.startLabel == normalizedStart
        } ?: RoadPlanCreateRequest(UUID.randomUUID().toString(), subject, fieldId, normalizedName, normalizedStart)
            .also { pendingCreate = it }
        // The input is stamped with the current collector's draft id, possibly null. createNow
        // then runs only if the collector has not changed.
        enqueueCollectionInput(RoadCollectionInput.CreateDraft(collector?.draft?.id, request))
    }

    private fun createNow(request: RoadPlanCreateRequest) {
        val repo = repository ?: return missingApi()
        if (collectorReplacementInProgress || _uiState.value.saving) {
            _uiState.update { it.copy(message = "当前线路操作尚未结束，暂不能新建草稿") }
            return
        }
        if (collector?.draft?.intent == RoadCollectionIntent.COMPLETING) {
            _uiState.update { it.copy(message = "当前线路完成结果尚未确认，暂不能新建草稿") }
            return
        }
        // The flag is raised before launching, so queued inputs taken meanwhile leave the
        // collector alone.
        collectorReplacementInProgress = true
        val previous = collector
        // A completed collector has nothing left to save, so it is replaced without writing.
        val previousNeedsSave = previous != null && previous.draft.intent != RoadCollectionIntent.COMPLETED
        _uiState.update {
            it.copy(
                loading = true,
                createdDraftId = null,
                message = "",
            )
        }
        viewModelScope.launch {
            try {
                // The previous collector must be persisted first; give up if that fails.
                if (previousNeedsSave && !persistBeforeCollectorReplacement(previous!!)) return@launch
                // On success, the collector is rebuilt from the server id and version plus the
                // request fields, written locally at once, and pendingCreate is cleared. On
                // failure pendingCreate stays, so a retry reuses the same clientCreateId.
                runCatching { repo.create(request) }.onSuccess { created ->
                    collector = RoadPlanCollector(
                        RoadPlanDraft(
                            created.id,
                            request.clientCreateId,
                            request.subject,
                            request.fieldId,
                            request.name,
                            request.startLabel,
                            created.version,
                        ),
                    )
                    flushLocalSaveAsync(collector!!.draft)
                    pendingCreate = null
                    _uiState.update {
                        it.copy(
                            loading = false,
                            draft = collector!!.draft,
                            message = "草稿已创建",
                            createdDraftId = created.id,
                        )
                    }
                }.onFailure { error ->
                    _uiState.update {
                        it.copy(
                            loading = false,
                            draft = previous?.draft,
                            message = error.message
                                ?: "草稿创建失败，可重试",
                        )
                    }
                }
            } finally {
                // The flag is cleared even when the previous draft could not be saved, and a
                // waiting collection load gets its turn.
                collectorReplacementInProgress = false
                startPendingCollectionLoad()
            }
        }
    }

    fun cancelCreate() {
        pendingCreate = null
        _uiState.update { it.copy(createdDraftId = null) }
    }

    /**
     * Clears only a matching id, so consuming an older creation never hides a newer one.
     */
    fun consumeCreatedDraft(id: Long) {
        _uiState.update {
            if (it.createdDraftId == id) it.copy(createdDraftId = null) else it
        }
    }

    /**
     * Edits like this one call updateDraft directly and bypass the channel. The start, pause,
     * selection, mark, resume, defer and complete actions are queued instead.
     */
    fun deleteFeature(clientId: String) {
        updateDraft(immediateLocalSave = true) { it.deleteFeature(clientId) }
    }

    fun start(snapshot: LocationSelectionSnapshot?) {
        // The draft id comes from the UI state at call time, so the input is dropped if the
        // collector has changed by the time it is handled.
        enqueueCollectionInput(RoadCollectionInput.Start(_uiState.value.draft?.id, snapshot))
    }

    private fun startNow(snapshot: LocationSelectionSnapshot?) {
        updateDraft(immediateLocalSave = true) { it.start(snapshot) }
    }

    fun pause(snapshot: LocationSelectionSnapshot?, reason: String = "已暂停") {
        enqueueCollectionInput(RoadCollectionInput.Pause(_uiState.value.draft?.id, snapshot, reason))
    }

    private fun pauseNow(snapshot: LocationSelectionSnapshot?, reason: String) {
        updateDraft(immediateLocalSave = true) { it.pause(snapshot, reason) }
    }

    fun onSelection(snapshot: LocationSelectionSnapshot) {
        enqueueCollectionInput(RoadCollectionInput.Selection(_uiState.value.draft?.id, snapshot))
    }

    private fun handleSelection(snapshot: LocationSelectionSnapshot) {
        // Location updates that arrive during a save or a collector swap are discarded without any
        // message.
        if (_uiState.value.saving || collectorReplacementInProgress) return
        val active = collector ?: return
        val change = active.onSelection(snapshot)
        _uiState.update { it.copy(draft = change.draft) }
        when {
            change.boundaryClosed -> {
                // A closed boundary is flushed at once; plain point appends use the queued save.
                flushLocalSaveAsync(change.draft)
            }
            change.pointAppended -> queueLocalSave(change.draft)
            else -> Unit
        }
    }

    /**
     * The press timestamps are the caller's values carried through the queue. They are not taken
     * when the input is handled.
     */
    fun markAnchor(
        pressElapsedRealtimeNanos: Long,
        pressTimeMs: Long,
        snapshot: LocationSelectionSnapshot? = null,
    ) {
        enqueueCollectionInput(
            RoadCollectionInput.MarkAnchor(
                _uiState.value.draft?.id,
                pressElapsedRealtimeNanos,
                pressTimeMs,
                snapshot,
            )
        )
    }

    private fun markAnchorNow(
        pressElapsedRealtimeNanos: Long,
        pressTimeMs: Long,
        snapshot: LocationSelectionSnapshot?,
    ) {
        updateDraft(immediateLocalSave = true) {
            it.markAnchor(pressElapsedRealtimeNanos, pressTimeMs, snapshot)
        }
    }

    fun markProjectStart(
        template: RoadFeatureTemplate,
        pressElapsedRealtimeNanos: Long,
        pressTimeMs: Long,
        snapshot: LocationSelectionSnapshot? = null,
    ) {
        enqueueCollectionInput(
            RoadCollectionInput.MarkProjectStart(
                _uiState.value.draft?.id,
                template,
                pressElapsedRealtimeNanos,
                pressTimeMs,
                snapshot,
            )
        )
    }

    private fun markProjectStartNow(
        template: RoadFeatureTemplate,
        pressElapsedRealtimeNanos: Long,
        pressTimeMs: Long,
        snapshot: LocationSelectionSnapshot?,
    ) {
        updateDraft(immediateLocalSave = true) {
            it.markProjectStart(template, pressElapsedRealtimeNanos, pressTimeMs, snapshot)
        }
    }

    fun markProjectEnd(
        pressElapsedRealtimeNanos: Long,
        pressTimeMs: Long,
        snapshot: LocationSelectionSnapshot? = null,
    ) {
        enqueueCollectionInput(
            RoadCollectionInput.MarkProjectEnd(
                _uiState.value.draft?.id,
                pressElapsedRealtimeNanos,
                pressTimeMs,
                snapshot,
            )
        )
    }

    private fun markProjectEndNow(
        pressElapsedRealtimeNanos: Long,
        pressTimeMs: Long,
        snapshot: LocationSelectionSnapshot?,
    ) {
        updateDraft(immediateLocalSave = true) {
            it.markProjectEnd(pressElapsedRealtimeNanos, pressTimeMs, snapshot)
        }
    }

    fun deferActiveProject() {
        enqueueCollectionInput(RoadCollectionInput.DeferActiveProject(_uiState.value.draft?.id))
    }

    private fun deferActiveProjectNow() {
        updateDraft(immediateLocalSave = true) { it.deferActiveProject() }
    }

    fun resumeProject(clientId: String) {
        enqueueCollectionInput(
            RoadCollectionInput.ResumeProject(_uiState.value.draft?.id, clientId)
        )
    }

    private fun resumeProjectNow(clientId: String) {
        updateDraft(immediateLocalSave = true) { it.resumeProject(clientId) }
    }

    /**
     * The Boolean is false when an operation is busy, there is no collector, or the collector
     * action threw.
     */
    fun setReactionDelay(millis: Long): Boolean =
        updateDraft(immediateLocalSave = true) { it.setReactionDelay(millis) }

    fun moveAnchor(anchorId: String, offset: Int): Boolean =
        updateDraft(immediateLocalSave = true) { it.moveAnchor(anchorId, offset) }

    fun moveAnchorTo(anchorId: String, pointIndex: Int): Boolean =
        updateDraft(immediateLocalSave = true) { it.moveAnchorTo(anchorId, pointIndex) }

    fun deleteAnchor(anchorId: String): Boolean =
        updateDraft(immediateLocalSave = true) { it.deleteAnchor(anchorId) }

    fun finalizeAnchor(anchorId: String, template: RoadFeatureTemplate? = null) {
        updateDraft(immediateLocalSave = true) { it.finalizeAnchor(anchorId, template) }
    }

    fun updateProjectTemplate(clientId: String, template: RoadFeatureTemplate) {
        updateDraft(immediateLocalSave = true) { it.updateProjectTemplate(clientId, template) }
    }

    fun removeLastPoint() {
        updateDraft(immediateLocalSave = true) { it.removeLastPoint() }
    }

    /**
     * Entering, selecting and cancelling edit mode use the delayed queued save, not the immediate
     * one.
     */
    fun beginEditing(): Boolean =
        updateDraft { it.beginEditing() }

    fun selectPoint(index: Int): Boolean =
        updateDraft { it.selectPoint(index) }

    /**
     * The snapshot provider runs inside the action, so it is called only after the busy and
     * collector checks pass.
     */
    fun replaceSelectedPoint(snapshotProvider: () -> LocationSelectionSnapshot) {
        updateDraft(immediateLocalSave = true) { it.replaceSelectedPoint(snapshotProvider()) }
    }

    fun deleteSelectedPoint() {
        updateDraft(immediateLocalSave = true) { it.deleteSelectedPoint() }
    }

    fun cancelEditing(): Boolean =
        updateDraft { it.cancelEditing() }

    fun complete() {
        enqueueCollectionInput(RoadCollectionInput.Complete(_uiState.value.draft?.id))
    }

    /**
     * Completion runs in order: take a completing snapshot, write it locally, then save to the
     * server. Server refusals go to resolveConflict, other failures unlock the draft, and a
     * mismatched result defers to the server copy. Only a confirmed result deletes the local file.
     */
    private fun completeNow() {
        val repo = repository ?: return missingApi()
        val active = collector ?: return
        if (_uiState.value.saving || collectorReplacementInProgress) {
            _uiState.update { it.copy(message = "当前线路操作尚未结束") }
            return
        }
        // saving is set before launching, so edits and other guarded operations are refused until
        // the finally resets it.
        _uiState.update { it.copy(saving = true, message = "正在完成线路") }
        viewModelScope.launch {
            try {
                // A server that is a safe prefix of the local draft earns one retry through
                // resolveConflict, which then holds a rebased collector.
                var allowPrefixRetry = true
                // The loop runs at most twice. The second pass happens only after resolveConflict
                // installs a rebased collector, and allowPrefixRetry then prevents a third.
                while (true) {
                    val completing = collector ?: return@launch
                    // The completion snapshot is taken and shown before saving; a draft that is
                    // not ready stays paused with the reason.
                    val submitted = runCatching { completing.markCompleting() }.getOrElse { error ->
                        flushLocalSaveAsync(completing.draft)
                        _uiState.update { it.copy(draft = completing.draft, message = error.message ?: "完成线路失败") }
                        return@launch
                    }
                    _uiState.update { it.copy(draft = submitted, message = "正在保存线路...") }
                    // The local save must succeed before the repository call; a failed local save
                    // never reaches repo.save.
                    runCatching { flushLocalSave(submitted) }.exceptionOrNull()?.let { error ->
                        val held = completing.cancelCompleting(error.localSaveMessage())
                        queueLocalSave(held)
                        _uiState.update { it.copy(draft = held, message = error.localSaveMessage()) }
                        return@launch
                    }
                    val saved = runCatching { repo.save(submitted.toFinalSaveRequest()) }
                    val failure = saved.exceptionOrNull()
                    if (failure is ApiException) {
                        // The server refused the write, usually for a stale version, so its copy
                        // is read back and reconciled.
                        if (resolveConflict(repo, completing, allowPrefixRetry)) {
                            allowPrefixRetry = false
                            continue
                        }
                        return@launch
                    }
                    if (failure != null) {
                        // Nothing reached the server, so the draft goes back to paused and can be
                        // completed again.
                        val paused = completing.cancelCompleting(failure.message ?: "完成线路失败")
                        flushLocalSaveAsync(paused)
                        _uiState.update { it.copy(draft = paused, message = paused.selectionState) }
                        return@launch
                    }
                    val result = saved.getOrThrow()
                    if (!result.confirmsCompleteDraft(submitted)) {
                        // The write result does not match what was sent, so the server copy
                        // decides.
                        resolveConflict(repo, completing, allowPrefixRetry = false)
                        return@launch
                    }
                    // The server result is applied against the snapshot's localRevision.
                    val completed = completing.applyRemote(result, submitted.localRevision)
                    // 服务端已完成，清理缓存失败只在提示中说明。
                    val cleanupFailure = runCatching { deleteLocalDraft(completed.id) }.exceptionOrNull()
                    _uiState.update {
                        it.copy(
                            draft = completed,
                            message = cleanupFailure?.let { error ->
                                "线路已完成，但本地缓存清理失败：${error.message.orEmpty()}"
                            } ?: "路线采集已完成",
                        )
                    }
                    loadList(completed.subject, false)
                    return@launch
                }
            } finally {
                // The finally runs on every return, so saving never stays set and a waiting
                // collection load can open.
                _uiState.update { it.copy(saving = false) }
                startPendingCollectionLoad()
            }
        }
    }

    private fun enqueueCollectionInput(input: RoadCollectionInput) {
        // Non-suspending send; a failure means the channel no longer accepts inputs.
        if (collectionInputs.trySend(input).isFailure) {
            _uiState.update {
                it.copy(message = "线路采集事件管道已关闭，已停止接收操作")
            }
        }
    }

    /**
     * The delete uses the given version. Any thrown error from the server or local cleanup ends in
     * the catch message.
     */
    fun delete(id: Long, version: Int) {
        val repo = repository ?: return missingApi()
        if (_uiState.value.saving || collectorReplacementInProgress) {
            _uiState.update { it.copy(message = "当前线路操作尚未结束，暂不能删除") }
            return
        }
        _uiState.update { it.copy(saving = true, message = "") }
        viewModelScope.launch {
            try {
                repo.delete(id, version)
                _uiState.update { it.copy(message = "线路已删除") }
                // The collector is cleared only when it holds the deleted plan and only after the
                // server accepts the delete; a failed delete keeps local collection intact.
                if (collector?.draft?.id == id) collector = null
                // A local cleanup failure replaces the success message, but the server delete
                // stands.
                runCatching { deleteLocalDraft(id) }.exceptionOrNull()?.let { error ->
                    _uiState.update {
                        it.copy(message = "线路已删除，但本地缓存清理失败：${error.message.orEmpty()}")
                    }
                }
            } catch (t: Throwable) {
                _uiState.update { it.copy(message = t.message ?: "删除线路失败") }
            } finally {
                _uiState.update { it.copy(saving = false) }
                startPendingCollectionLoad()
            }
        }
    }

    /**
     * The request carries detail.version with the name and start label trimmed.
     */
    fun edit(
        detail: RoadPlanDetail,
        name: String,
        fieldId: Long,
        startLabel: String,
    ) {
        val repo = repository ?: return missingApi()
        if (_uiState.value.saving || collectorReplacementInProgress) {
            _uiState.update { it.copy(message = "当前线路操作尚未结束，暂不能编辑") }
            return
        }
        _uiState.update { it.copy(saving = true, message = "") }
        viewModelScope.launch {
            try {
                val request = RoadPlanEditRequest(
                    detail.id,
                    detail.version,
                    name.trim(),
                    fieldId,
                    startLabel.trim(),
                )
                runCatching {
                    repo.edit(request)
                }.onSuccess {
                    // Reloading after success refreshes the detail from the repository, including its
                    // version, and keeps the confirmation.
                    _uiState.update { it.copy(saving = false) }
                    // saving is cleared first, because loadDetail runs a viewing load that also
                    // drops any queued or pending collection load.
                    loadDetail(detail.id, message = "线路已保存")
                }.onFailure { error ->
                    _uiState.update {
                        it.copy(
                            saving = false,
                            message = error.message ?: "线路编辑失败",
                        )
                    }
                }
            } finally {
                startPendingCollectionLoad()
            }
        }
    }

    /**
     * Adopts the server copy as the collector. If the server plan is completed, the local draft is
     * backed up and its file deleted. Otherwise the local draft is backed up and the server-based
     * draft is stored in its place. The collector is swapped only when that storage step succeeds.
     */
    fun useServerConflict() {
        if (_uiState.value.saving || collectorReplacementInProgress) return
        val server = _uiState.value.conflictServer ?: return
        val current = collector?.draft ?: return
        val replacement = RoadPlanCollector(server.toDraft())
        val replacementDraft = replacement.draft
        collectorReplacementInProgress = true
        _uiState.update { it.copy(loading = true, message = "正在切换到服务端版本") }
        viewModelScope.launch {
            try {
                runCatching { if (server.status == "completed") backupAndDeleteLocal(current) else backupAndSaveLocal(current, replacementDraft) }
                    .onSuccess {
                        collector = replacement
                        _uiState.update { state -> state.copy(loading = false, draft = replacementDraft, conflictServer = null, message = "已使用服务端版本，本地冲突稿已备份") }
                    }
                    .onFailure { exception ->
                        _uiState.update { state -> state.copy(loading = false, message = exception.localSaveMessage()) }
                    }
            } finally {
                collectorReplacementInProgress = false
                startPendingCollectionLoad()
            }
        }
    }

    fun overwriteServerConflict() {
        if (_uiState.value.saving || collectorReplacementInProgress) return
        val server = _uiState.value.conflictServer ?: return
        val current = collector?.draft ?: return
        // Only a server draft can be overwritten. A completed server plan leaves just the choice
        // to use the server version.
        if (server.status != "draft") {
            _uiState.update { it.copy(message = "服务端线路已完成，不能覆盖，请使用服务端版本") }
            return
        }
        // Rebase the local draft onto the server's version so it can be completed over it.
        val replacement = RoadPlanCollector(
            current.copy(
                version = server.version,
                status = server.status,
                intent = if (current.currentFeatureId == null) RoadCollectionIntent.NO_SELECTION else RoadCollectionIntent.PAUSED,
                selectionState = "准备覆盖服务端版本",
                remoteSaveBlocked = false,
            ),
        )
        // The replacement keeps local content with the server version and status, and its intent
        // is reset to paused or no selection, depending on whether a feature is current.
        val replacementDraft = replacement.draft
        collectorReplacementInProgress = true
        _uiState.update { it.copy(loading = true, message = "正在备份本地冲突稿") }
        viewModelScope.launch {
            var shouldComplete = false
            try {
                runCatching { backupAndSaveLocal(current, replacementDraft) }
                    .onSuccess {
                        collector = replacement
                        shouldComplete = true
                        _uiState.update { state -> state.copy(loading = false, draft = replacementDraft, conflictServer = null, message = "正在以本地草稿完成线路") }
                    }
                    .onFailure { exception ->
                        _uiState.update { state -> state.copy(loading = false, message = exception.localSaveMessage()) }
                    }
            } finally {
                collectorReplacementInProgress = false
            }
            // complete() runs after the finally clears the flag, because completeNow refuses while
            // a replacement is in progress. The queued input carries the replacement's id, which
            // now equals the collector's id.
            if (shouldComplete) complete() else startPendingCollectionLoad()
        }
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = "") }
    }
    /**
     * Applies one collector action. On success it saves immediately or through the delayed queue.
     * If the action throws, the collector's current draft is queued for saving and shown with the
     * error. Busy states and a missing collector return false without a message.
     */
    private fun updateDraft(immediateLocalSave: Boolean = false, action: (RoadPlanCollector) -> RoadPlanDraft): Boolean {
        if (_uiState.value.saving || collectorReplacementInProgress) return false
        val activeCollector = collector ?: return false
        val result = runCatching { action(activeCollector) }
        val exception = result.exceptionOrNull()
        if (exception == null) {
            val updated = result.getOrThrow()
            if (immediateLocalSave) flushLocalSaveAsync(updated) else queueLocalSave(updated)
            _uiState.update { it.copy(draft = updated) }
            return true
        }
        queueLocalSave(activeCollector.draft)
        _uiState.update { state ->
            state.copy(
                draft = activeCollector.draft,
                message = exception.message ?: "线路状态更新失败",
            )
        }
        return false
    }

    // Re-reads the server copy after a version conflict and reconciles the local draft.
    // Returns true only when the server turned out to be a safe prefix and one retry should follow.
    private suspend fun resolveConflict(
        repo: RoadPlanRepository,
        active: RoadPlanCollector,
        allowPrefixRetry: Boolean,
    ): Boolean {
        // The draft is unlocked from completion with a fixed reason before anything else is read.
        val cancelled = active.cancelCompleting("\u68c0\u6d4b\u5230\u7248\u672c\u51b2\u7a81\uff0c\u6b63\u5728\u8bfb\u53d6\u670d\u52a1\u7aef")
        // The unlocked draft must be stored before the server is read. If the write fails, the
        // flow stops with the draft unlocked and the local-save message shown.
        runCatching { flushLocalSave(cancelled) }.exceptionOrNull()?.let { error ->
            _uiState.update { it.copy(saving = false, draft = cancelled, message = error.localSaveMessage()) }
            return false
        }
        _uiState.update { it.copy(saving = true, draft = cancelled, message = cancelled.selectionState) }
        // If the server read fails, the draft is marked as a conflict whose message includes the
        // error text, stored, and shown. There is no retry.
        val remote = runCatching { repo.detail(cancelled.id) }.getOrElse { readError ->
            val failed = active.markConflict("\u7248\u672c\u51b2\u7a81\u4e14\u670d\u52a1\u7aef\u8be6\u60c5\u8bfb\u53d6\u5931\u8d25\uff1a" + readError.message.orEmpty())
            val failedSaveError = runCatching { flushLocalSave(failed) }.exceptionOrNull()
            _uiState.update {
                it.copy(
                    saving = false,
                    draft = failed,
                    message = failedSaveError?.let { error -> error.localSaveMessage() } ?: failed.selectionState,
                )
            }
            return false
        }
        // The earlier save did reach the server with identical content, so the draft is finished
        // as completed.
        return if (remote.confirmsCompletedDraft(cancelled)) {
            val completed = active.applyRemote(remote.toWriteResult(), cancelled.localRevision)
            val cleanupError = runCatching { deleteLocalDraft(completed.id) }.exceptionOrNull()
            _uiState.update {
                it.copy(
                    saving = false,
                    draft = completed,
                    conflictServer = null,
                    message = cleanupError?.let { error -> "\u7ebf\u8def\u5df2\u5b8c\u6210\uff0c\u4f46\u672c\u5730\u7f13\u5b58\u6e05\u7406\u5931\u8d25\uff1a" + error.message.orEmpty() } ?: "\u7ebf\u8def\u5df2\u5b8c\u6210",
                )
            }
            loadList(completed.subject, false)
            false
        } else {
            // A prefix result returns true only while a retry is allowed and the rebased draft was
            // stored. completeNow then resubmits it with the server's version.
            val rebased = cancelled.rebaseVersionIfServerPrefix(remote.toDraft())
            if (allowPrefixRetry && rebased != null) {
                collector = RoadPlanCollector(rebased)
                val retrySave = runCatching { flushLocalSave(collector!!.draft) }.exceptionOrNull()
                if (retrySave != null) {
                    _uiState.update {
                        it.copy(
                            saving = false,
                            draft = collector!!.draft,
                            message = retrySave.localSaveMessage(),
                        )
                    }
                    false
                } else {
                    _uiState.update {
                        it.copy(
                            saving = false,
                            draft = collector!!.draft,
                            conflictServer = null,
                            message = "\u670d\u52a1\u7aef\u662f\u672c\u5730\u5b89\u5168\u524d\u7f00\uff0c\u81ea\u52a8\u91cd\u8bd5\u4e00\u6b21",
                        )
                    }
                    true
                }
            } else {
                // In any other case, the conflict draft is backed up and stored, and the server
                // copy is offered for the user to choose between versions.
                val conflict = active.markConflict()
                val conflictBackupError = runCatching {
                    backupAndSaveLocal(conflict, conflict)
                }.exceptionOrNull()
                _uiState.update {
                    it.copy(
                        saving = false,
                        draft = conflict,
                        conflictServer = remote,
                        message = conflictBackupError?.let { error -> error.localSaveMessage() }
                            ?: conflict.selectionState,
                    )
                }
                false
            }
        }
    }

    /**
     * Example: three edits 200 ms apart. The first starts a job that waits 1000 ms. The second and
     * third only replace the map entry, so one write stores the third copy.
     */
    private fun queueLocalSave(draft: RoadPlanDraft, immediate: Boolean = false) {
        pendingLocalDrafts[draft.id] = draft
        val previous = localSaveJobs[draft.id]
        // A running job picks up the newer draft from pendingLocalDrafts, so repeated edits within
        // the interval collapse into one write of the latest copy; only an immediate save replaces
        // it.
        if (!immediate && previous?.isActive == true) return
        localSaveJobs[draft.id] = viewModelScope.launch {
            // 排队一次本地保存：immediate 时先取消上一个保存任务并等它结束，再立即写入；
            // 否则延后 1 s 写入。
            if (immediate) {
                previous?.cancel()
                previous?.join()
            }
            drainLocalSaves(draft.id, if (immediate) 0L else LOCAL_SAVE_INTERVAL_MILLIS)
        }
    }

    private fun flushLocalSaveAsync(draft: RoadPlanDraft) {
        queueLocalSave(draft, immediate = true)
    }

    private suspend fun drainLocalSaves(
        draftId: Long,
        initialDelayMillis: Long
    ) {
        try {
            // With a zero delay, the first write starts at once.
            if (initialDelayMillis > 0) delay(initialDelayMillis)
            // Keep writing while newer drafts get queued during a save.
            while (true) {
                // The loop ends once no unsaved copy remains for this draft.
                val candidate = pendingLocalDrafts[draftId] ?: break
                try {
                    writeLocalCandidate(candidate)
                    // The entry is removed only if no newer copy arrived during the write.
                    // Example: copy A is written while B is queued, so B stays, the job waits the
                    // interval, and then writes B.
                    if (pendingLocalDrafts[draftId] == candidate) pendingLocalDrafts.remove(draftId)
                    if (!pendingLocalDrafts.containsKey(draftId)) break
                    delay(LOCAL_SAVE_INTERVAL_MILLIS)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Throwable) {
                    // After a failed write, the newest copy is kept, the collector is paused if it
                    // owns this draft, and the job ends without scheduling a retry.
                    retainDraftAfterQueuedSaveFailure(
                        snapshot = pendingLocalDrafts[draftId] ?: candidate,
                        throwable = error
                    )
                    return
                }
            }
        } finally {
            // The finally unregisters only this job, leaving any job registered meanwhile in
            // place.
            val job = currentCoroutineContext()[Job]
            if (localSaveJobs[draftId] === job) localSaveJobs.remove(draftId)
        }
    }

    private suspend fun writeLocalCandidate(draft: RoadPlanDraft) {
        withContext(ioDispatcher) { localSaveMutex.withLock { draftStore.save(draft) } }
    }

    /**
     * Writes one copy now and rethrows any failure to the caller. The running job is cancelled and
     * awaited first, so it cannot write an older copy afterwards.
     */
    private suspend fun flushLocalSave(draft: RoadPlanDraft) {
        pendingLocalDrafts[draft.id] = draft
        val activeJob = localSaveJobs[draft.id]
        activeJob?.cancel()
        activeJob?.join()
        if (localSaveJobs[draft.id] === activeJob) localSaveJobs.remove(draft.id)
        // The pending entry is dropped only if nothing newer replaced this copy during the join.
        if (pendingLocalDrafts[draft.id] == draft) pendingLocalDrafts.remove(draft.id)
        try {
            withContext(ioDispatcher) { localSaveMutex.withLock { draftStore.save(draft) } }
        } catch (error: Throwable) {
            // On failure, the copy is kept as pending, so loadList still treats the draft as
            // unsaved.
            pendingLocalDrafts[draft.id] = draft
            throw error
        }
    }

    /**
     * The backup and the save happen in one lock hold, so no queued write lands between them. The
     * pending entry is restored only if either step fails.
     */
    private suspend fun backupAndSaveLocal(backup: RoadPlanDraft, current: RoadPlanDraft) {
        pendingLocalDrafts.remove(current.id)
        val activeJob = localSaveJobs[current.id]
        activeJob?.cancel()
        activeJob?.join()
        if (localSaveJobs[current.id] === activeJob) localSaveJobs.remove(current.id)
        try {
            withContext(ioDispatcher) {
                localSaveMutex.withLock {
                    draftStore.backup(backup)
                    draftStore.save(current)
                }
            }
        } catch (error: Throwable) {
            pendingLocalDrafts[current.id] = current
            throw error
        }
    }

    /**
     * Backs up and then deletes in one lock hold, after stopping any save job, so no queued write
     * can recreate the file.
     */
    private suspend fun backupAndDeleteLocal(backup: RoadPlanDraft) {
        pendingLocalDrafts.remove(backup.id)
        val job = localSaveJobs[backup.id]
        job?.cancel()
        job?.join()
        // Drop the entry only if no newer save job was registered while waiting.
        if (localSaveJobs[backup.id] == job) {
            localSaveJobs.remove(backup.id)
        }
        withContext(ioDispatcher) {
            localSaveMutex.withLock {
                draftStore.backup(backup)
                draftStore.delete(backup.id)
            }
        }
    }

    /**
     * The pending copy is discarded and any save job stopped before the delete, so a delayed write
     * cannot bring the file back.
     */
    internal suspend fun deleteLocalDraft(id: Long) {
        pendingLocalDrafts.remove(id)
        val job = localSaveJobs[id]
        job?.cancel()
        job?.join()
        // Drop the entry only if no newer save job was registered while waiting.
        if (localSaveJobs[id] == job) {
            localSaveJobs.remove(id)
        }
        withContext(ioDispatcher) { localSaveMutex.withLock { draftStore.delete(id) } }
    }

    /**
     * Pauses the collector with a fixed reason and stores that copy. A null generation, as from
     * createNow, always shows a failure. A load shows it only while still current.
     */
    private suspend fun persistBeforeCollectorReplacement(
        active: RoadPlanCollector,
        loadGeneration: Long? = null,
    ): Boolean {
        val paused = active.pause(null, "已暂停并保存本机草稿")
        return runCatching { flushLocalSave(paused) }.fold(
            onSuccess = { true },
            onFailure = { throwable ->
                if (loadGeneration == null || loadGeneration == detailLoadGeneration) {
                    _uiState.update {
                        it.copy(
                            loading = false,
                            draft = paused,
                            message = "无法切换线路：${throwable.localSaveMessage()}",
                        )
                    }
                }
                false
            },
        )
    }

    /**
     * Called when a queued write fails. If the failing draft is the collector's, the collector is
     * paused, so collection stops and the paused copy becomes the pending one. For any other
     * draft, the failed snapshot is kept as is.
     */
    private fun retainDraftAfterQueuedSaveFailure(
        snapshot: RoadPlanDraft,
        throwable: Throwable,
    ) {
        val active = collector
        val activeDraft = active?.draft
        val pausedSnapshot = if (active != null && activeDraft?.id == snapshot.id) {
            active.pause(null, "本地草稿保存失败，已暂停采集")
        } else {
            snapshot
        }
        pendingLocalDrafts[pausedSnapshot.id] = pausedSnapshot
        _uiState.update {
            val currentDraft = active?.draft
            // The shown draft changes only when the failed draft is the collector's. Otherwise
            // only the message changes.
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
                message = throwable.localSaveMessage(),
            )
        }
    }

    /**
     * The prefix states that nothing was submitted to the server.
     */
    internal fun Throwable.localSaveMessage(): String =
        "本地草稿保存失败，未提交服务端：${message.orEmpty()}"

    private fun missingApi() {
        _uiState.update { it.copy(message = "缺少全新线路 API 配置") }
    }

    override fun onCleared() {
        // Closing the channel ends the input loop started in init, and any later enqueue fails
        // with the closed-pipe message.
        collectionInputs.close()
        super.onCleared()
    }
}

/**
 * A server status of "completed" maps to COMPLETED intent. Any other status starts with no
 * selection, and the other fields are copied across.
 */
internal fun RoadPlanDetail.toDraft(): RoadPlanDraft = RoadPlanDraft(
    id = id,
    clientCreateId = clientCreateId,
    subject = subject,
    fieldId = fieldId,
    name = name,
    startLabel = startLabel,
    version = version,
    status = status,
    displayOriginLatitude = displayOriginLatitude,
    displayOriginLongitude = displayOriginLongitude,
    features = features,
    intent = (if (status == "completed") RoadCollectionIntent.COMPLETED else RoadCollectionIntent.NO_SELECTION),
    distanceMeters = distanceMeters,
)

/**
 * Example: remote ids 1 (updatedAt 10) and 2 (updatedAt 30), plus a local draft 1 stored at 20.
 * The local copy of 1 replaces the remote one, and the order is 2 then 1. Equal times fall back to
 * descending id.
 */
internal fun mergeRoadPlanSummaries(
    remote: List<RoadPlanSummary>,
    localDrafts: List<RoadPlanStoredDraft>,
): List<RoadPlanSummary> {
    val remoteById = remote.associateBy { it.id }
    val localIds = localDrafts.mapTo(mutableSetOf()) { it.draft.id }
    return (
        remote.filterNot { it.id in localIds } +
            localDrafts.map { it.draft.toLocalSummary(remoteById[it.draft.id], it.updatedAtSeconds) }
        ).sortedWith(compareByDescending<RoadPlanSummary> { it.updatedAt }.thenByDescending { it.id })
}

/**
 * The summary is computed from the draft's main track. createdAt comes from the server summary or
 * is 0, and updatedAt is the later of the stored and server times.
 */
private fun RoadPlanDraft.toLocalSummary(remote: RoadPlanSummary?, updatedAtSeconds: Long): RoadPlanSummary {
    val points = mainTrack?.points.orEmpty()
    val sources = points.mapTo(mutableSetOf()) { it.source }
    val rtkPoints = points.filter { it.source == "rtk" }
    val hasFixedRtk = rtkPoints.any { it.fixType == "FIX" }
    val hasDegradedRtk = rtkPoints.any { it.fixType != "FIX" }
    val firstPoint = points.firstOrNull()
    return RoadPlanSummary(
        id = id,
        clientCreateId = clientCreateId,
        subject = subject,
        fieldId = fieldId,
        name = name,
        startLabel = startLabel,
        status = status,
        sourceMode = when {
            // Points from one source give that source's name. More than one source gives "mixed",
            // and a track without points gives "none".
            sources.isEmpty() -> "none"
            sources.size > 1 -> "mixed"
            else -> sources.single()
        },
        rtkQualityMode = when {
            // Among rtk points, finding both fixType "FIX" and another value gives "mixed". Only
            // "FIX" gives "fix", only other values give "float", and no rtk points give "none".
            hasFixedRtk && hasDegradedRtk -> "mixed"
            hasFixedRtk -> "fix"
            hasDegradedRtk -> "float"
            else -> "none"
        },
        distanceMeters = roadPlanDistance(features),
        startLatitude = firstPoint?.lat,
        startLongitude = firstPoint?.lng,
        featureCount = features.size,
        pointCount = this.pointCount,
        projectCount = projectCount,
        version = version,
        createdAt = remote?.createdAt ?: 0L,
        updatedAt = maxOf(updatedAtSeconds, remote?.updatedAt ?: 0L),
    )
}

/**
 * Returns a copy with the server version only when the server draft is contained in the local one.
 * The local version must not exceed the server's, the identity fields must match, and the server
 * must still be a draft. Otherwise it returns null.
 */
internal fun RoadPlanDraft.rebaseVersionIfServerPrefix(server: RoadPlanDraft): RoadPlanDraft? {
    val sameDraft = version <= server.version &&
        clientCreateId == server.clientCreateId &&
        subject == server.subject &&
        fieldId == server.fieldId &&
        name == server.name &&
        startLabel == server.startLabel &&
        server.status == "draft"
    // Origins must match, unless the server has no origin and every server feature is empty.
    val sameOrigin =
        (displayOriginLatitude == server.displayOriginLatitude && displayOriginLongitude == server.displayOriginLongitude) ||
            (
                server.displayOriginLatitude == null &&
                    server.displayOriginLongitude == null &&
                    server.features.all { it.points.isEmpty() }
                )
    // Each server feature must match the local feature at the same index in metadata, and its
    // points must be a prefix. Example: server points [p1, p2] and local points [p1, p2, p3] pass,
    // while local [p1, p3] fails.
    val featurePrefix = features.size >= server.features.size &&
        server.features.indices.all { index ->
            val serverFeature = server.features[index]
            val localFeature = features[index]
            serverFeature.clientId == localFeature.clientId &&
                serverFeature.sort == localFeature.sort &&
                serverFeature.type == localFeature.type &&
                serverFeature.name == localFeature.name &&
                serverFeature.template == localFeature.template &&
                localFeature.points.size >= serverFeature.points.size &&
                localFeature.points.take(serverFeature.points.size) == serverFeature.points
        }
    // Open-segment, waiting and selection state is cleared, and remoteSaveBlocked is reset, so the
    // rebased draft can be saved again.
    return takeIf { sameDraft && sameOrigin && featurePrefix }?.copy(
        intent = if (currentFeatureId == null) RoadCollectionIntent.NO_SELECTION else RoadCollectionIntent.PAUSED,
        segmentOpen = false,
        openSegmentSource = null,
        openSegmentSequence = null,
        openSegmentFixType = null,
        openSegmentUsage = null,
        waitForElapsedAfterNanos = null,
        selectedPointIndex = null,
        version = server.version,
        status = server.status,
        remoteSaveBlocked = false,
    )
}

/**
 * Sends the draft's current version, all features and complete set to true.
 */
internal fun RoadPlanDraft.toFinalSaveRequest(): RoadPlanSaveRequest = RoadPlanSaveRequest(
    id = id,
    version = version,
    name = name,
    fieldId = fieldId,
    startLabel = startLabel,
    displayOriginLatitude = displayOriginLatitude,
    displayOriginLongitude = displayOriginLongitude,
    complete = true,
    features = features,
)

/**
 * Checks counts only, not content. Example: sending version 4 and receiving version 5, status
 * "completed" and equal counts passes, while receiving version 4 fails.
 */
internal fun RoadPlanWriteResult.confirmsCompleteDraft(draft: RoadPlanDraft): Boolean =
    id == draft.id &&
        version > draft.version &&
        status == "completed" &&
        featureCount == draft.features.size &&
        pointCount == draft.pointCount &&
        projectCount == draft.projectCount

/**
 * Unlike the write-result check, this one also compares the identity fields, the origin and every
 * feature.
 */
internal fun RoadPlanDetail.confirmsCompletedDraft(draft: RoadPlanDraft): Boolean =
    id == draft.id &&
        version > draft.version &&
        status == "completed" &&
        clientCreateId == draft.clientCreateId &&
        subject == draft.subject &&
        fieldId == draft.fieldId &&
        name == draft.name &&
        startLabel == draft.startLabel &&
        displayOriginLatitude == draft.displayOriginLatitude &&
        displayOriginLongitude == draft.displayOriginLongitude &&
        featureCount == draft.features.size &&
        pointCount == draft.pointCount &&
        projectCount == draft.projectCount &&
        features == draft.features

/**
 * Converts a detail into a write result, so reconcileCompletingDraft and resolveConflict can pass
 * a server detail to applyRemote.
 */
internal fun RoadPlanDetail.toWriteResult(): RoadPlanWriteResult = RoadPlanWriteResult(
    id = id,
    version = version,
    status = status,
    distanceMeters = distanceMeters,
    startLatitude = startLatitude,
    startLongitude = startLongitude,
    featureCount = featureCount,
    pointCount = pointCount,
    projectCount = projectCount,
    sourceMode = sourceMode,
    rtkQualityMode = rtkQualityMode,
)
