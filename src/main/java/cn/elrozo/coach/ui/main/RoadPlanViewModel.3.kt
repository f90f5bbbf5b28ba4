package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.RoadCollectionIntent
import cn.elrozo.coach.data.road.RoadPlanCollector
import cn.elrozo.coach.data.road.RoadPlanDraftCorruptException
import cn.elrozo.coach.data.road.RoadPlanRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class RoadPlanViewModel(
    private val repository: RoadPlanRepository?,
    private val store: RoadPlanDraftStore,
    private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val _uiState = MutableStateFlow(RoadPlanUiState())
    private var collector: RoadPlanCollector? = null
    private var collectorReplacementInProgress = false
    private var activeCollectionLoad: RoadDetailLoadRequest? = null

    private companion object

    // Loads a plan's detail for viewing or, with forCollection, prepares a collector for it
    // from the active collector, the local draft store or the server detail.
    private fun loadDetailNow(request: RoadDetailLoadRequest, forCollection: Boolean) {
        val id = request.id
        // Set before launching so other callers see a collector swap is pending even before the
        // coroutine first runs.
        if (forCollection) collectorReplacementInProgress = true
        viewModelScope.launch {
            try {
                // Every suspension point below is followed by this check, so a newer request makes
                // this one stop without touching state or the collector.
                if (!isCurrentLoad(request)) return@launch
                // Collection always clears detail. Viewing keeps detail only when it is the same
                // plan and always clears the draft.
                _uiState.update { current ->
                    current.copy(
                        isLoading = true,
                        detail = if (forCollection || current.detail?.id != id) null else current.detail,
                        draft = if (forCollection) current.draft else null,
                        errorMessage = "",
                    )
                }
                if (forCollection) {
                    val activeCollector = collector
                    val activeDraft = activeCollector?.draft
                    if (activeCollector != null && activeDraft?.id == id) {
                        val intent = activeDraft.intent
                        // A COMPLETING draft still awaits confirmation of its result, so it is
                        // reconciled instead of being reopened for editing.
                        if (intent == RoadCollectionIntent.COMPLETING) {
                            reconcileCompletingDraft(request, activeCollector)
                            return@launch
                        }
                        if (!isCurrentLoad(request)) return@launch
                        _uiState.update {
                            it.copy(isLoading = false, detail = null, draft = activeCollector.draft, infoMessage = null)
                        }
                        return@launch
                    } else {
                        val intent = activeDraft?.intent
                        if (intent != RoadCollectionIntent.COMPLETING) {
                            // An unfinished collector for another plan is persisted before it is
                            // replaced; if that fails, the load stops and the current collector
                            // stays in place. A COMPLETED draft needs no save.
                            if (activeCollector != null && activeDraft?.intent != RoadCollectionIntent.COMPLETED && !persistBeforeCollectorReplacement(activeCollector, request.generation)) return@launch
                        } else {
                            // Another plan is still completing, so switching is refused until that
                            // plan is reopened and checked.
                            if (!isCurrentLoad(request)) return@launch
                            _uiState.update {
                                it.copy(
                                    isLoading = false,
                                    draft = activeCollector?.draft,
                                    errorMessage = "当前线路完成结果尚未确认，请先重新打开该线路完成核对",
                                )
                            }
                            return@launch
                        }
                    }
                    if (!isCurrentLoad(request)) return@launch
                    val localLoad = runCatching { withContext(ioDispatcher) { store.load(id) } }
                    // A failed read keeps the current collector's draft on screen. A corrupt draft
                    // shows its own message, and any other error gets the generic prefix.
                    val localDraft = localLoad.getOrElse { throwable ->
                        if (!isCurrentLoad(request)) return@launch
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                draft = collector?.draft,
                                errorMessage = when (throwable) {
                                    is RoadPlanDraftCorruptException -> throwable.message
                                    else -> "本地草稿读取失败：${throwable.message.orEmpty()}"
                                } ?: "本地草稿读取失败",
                            )
                        }
                        return@launch
                    }
                    if (!isCurrentLoad(request)) return@launch
                    if (localDraft != null) {
                        // The local draft wins over the server copy and replaces the active
                        // collector before any reconcile or save.
                        val nextCollector = RoadPlanCollector(localDraft)
                        collector = nextCollector
                        if (nextCollector.draft.intent == RoadCollectionIntent.COMPLETING) {
                            reconcileCompletingDraft(request, nextCollector)
                            return@launch
                        }
                        // Writes the draft back through the store, presumably to normalise what
                        // was loaded. It runs only for non-completing drafts.
                        flushLocalSaveAsync(nextCollector.draft)
                        _uiState.update {
                            it.copy(isLoading = false, detail = null, draft = nextCollector.draft, infoMessage = null)
                        }
                        return@launch
                    }
                }
                // No usable local draft: fall back to the server detail.
                val r = repository
                // Without a repository, collection keeps any current draft and viewing shows only
                // the error.
                if (r == null) {
                    if (isCurrentLoad(request)) {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                draft = collector?.draft.takeIf { forCollection },
                                errorMessage = "缺少全新线路 API 配置",
                            )
                        }
                    }
                    return@launch
                }
                runCatching { r.detail(id) }
                    .onSuccess { d ->
                        if (!isCurrentLoad(request)) return@onSuccess
                        // Only a server plan with status "draft" can start a new collector. Any
                        // other status is shown read-only, with an error when collecting.
                        if (forCollection && d.status == "draft") {
                            val nextCollector = RoadPlanCollector(d.toDraft())
                            collector = nextCollector
                            flushLocalSaveAsync(nextCollector.draft)
                            _uiState.update {
                                it.copy(isLoading = false, detail = d, draft = nextCollector.draft, infoMessage = null)
                            }
                        } else {
                            _uiState.update {
                                it.copy(
                                    isLoading = false,
                                    detail = d,
                                    draft = collector?.draft.takeIf { forCollection },
                                    errorMessage = if (forCollection) "该线路已完成，不能继续采集" else "",
                                )
                            }
                        }
                    }
                    .onFailure { throwable ->
                        if (!isCurrentLoad(request)) return@onFailure
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                draft = collector?.draft.takeIf { forCollection } ?: it.draft,
                                errorMessage = throwable.message ?: "线路详情加载失败",
                            )
                        }
                    }
            } finally {
                // Only the load that is still recorded as the active collection load clears the
                // replacement flag; a superseded load leaves it set, and every collection load
                // then tries to start any queued one.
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
}
