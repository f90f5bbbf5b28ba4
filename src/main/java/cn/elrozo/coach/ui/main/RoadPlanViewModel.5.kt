package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.RoadCollectionIntent
import cn.elrozo.coach.data.road.RoadFeatureTemplate
import cn.elrozo.coach.data.road.RoadPlanCollector
import cn.elrozo.coach.data.road.RoadPlanCreateRequest
import cn.elrozo.coach.data.road.RoadPlanDetail
import cn.elrozo.coach.data.road.RoadPlanRepository
import cn.elrozo.coach.data.road.RoadPlanUpdateRequest
import cn.elrozo.coach.location.LocationSelectionSnapshot
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Drives road plan drafting: collection inputs, draft edits and the create,
// complete, delete and edit flows.
class RoadPlanViewModel : ViewModel() {
    private val repository: RoadPlanRepository? = null

    private val _uiState = MutableStateFlow(RoadPlanUiState())

    private val collectionInputs = Channel<RoadCollectionInput>(Channel.UNLIMITED)

    private var collector: RoadPlanCollector? = null
    private var collectorReplacementInProgress = false
    private var pendingCreate: RoadPlanCreateRequest? = null

    private fun createNow(request: RoadPlanCreateRequest) {
        val repo = repository ?: return missingApi()
        // A second create while a collector swap or a save is running would race on the shared
        // collector field, so it is refused with a message instead of queued.
        if (collectorReplacementInProgress || _uiState.value.saving) {
            _uiState.update { it.copy(message = "当前线路操作尚未结束，暂不能新建草稿") }
            return
        }
        // A draft whose completion is still being confirmed must not be replaced; pausing it here
        // would discard the pending result.
        if (collector?.draft?.intent == RoadCollectionIntent.COMPLETING) {
            _uiState.update { it.copy(message = "当前线路完成结果尚未确认，暂不能新建草稿") }
            return
        }
        // Set before any suspension so that handleSelection, completeNow, delete and edit all back
        // off until the finally block clears it.
        collectorReplacementInProgress = true
        val previous = collector
        // A completed collector has nothing left to save, so only unfinished collectors are paused
        // and flushed before replacement.
        val shouldPause = previous != null && previous.draft.intent != RoadCollectionIntent.COMPLETED
        if (shouldPause && previous != null) {
            // The pause runs synchronously, before the coroutine starts, so no further selection
            // can reach the old collector.
            previous.pause(snapshot = null, reason = "已暂停并保存本机草稿")
        }
        // The old draft is cleared from the UI up front; if the flush fails,
        // restoreCollectorAfterPauseFailure brings the previous collector back.
        _uiState.update {
            it.copy(
                loading = true,
                draft = null,
                createdDraftId = null,
                message = "",
            )
        }
        viewModelScope.launch {
            var pauseError = ""
            // The default is to drop the collector; each path that installs a new one or restores
            // the old one must set this to false, or the finally block clears it.
            var shouldClearCollector = true
            try {
                if (shouldPause && previous != null) {
                    // The previous draft must be saved locally before the server draft is created;
                    // on failure nothing is created and collection resumes on the old draft.
                    pauseError = flushLocalSave(previous.draft, importantLocalSave = true)
                    if (pauseError.isNotBlank()) {
                        restoreCollectorAfterPauseFailure(previous)
                        shouldClearCollector = false
                        // Returning here still runs the finally block, which resets the
                        // replacement flag and loading.
                        return@launch
                    }
                }
                val draft = repo.createDraft(request)
                // The collector starts with the intent the server returned, not the one in the
                // request.
                collector = RoadPlanCollector(
                    draft = draft,
                    collectionIntent = draft.intent,
                )
                shouldClearCollector = false
                _uiState.update {
                    it.copy(
                        createdDraftId = draft.id,
                        message = if (pauseError.isBlank()) "新线路草稿已创建" else "前一路线已停止采集，本机草稿等待保存"
                    )
                }
            } catch (t: Throwable) {
                // A blank pauseError means the throw came from createDraft or a non-failing flush,
                // so only a message is shown.
                if (pauseError.isBlank()) {
                    _uiState.update { it.copy(message = t.message ?: "创建路线失败") }
                } else {
                    restoreCollectorAfterPauseFailure(previous)
                    shouldClearCollector = false
                    _uiState.update {
                        it.copy(
                            loading = false,
                            message = "前一路线本机草稿保存失败（$pauseError），已恢复采集，请先重试保存",
                        )
                    }
                }
            } finally {
                // Always reset, including on early return and on failure, or every later create,
                // complete, delete and edit would be refused permanently.
                collectorReplacementInProgress = false
                _uiState.update { state ->
                    state.copy(
                        loading = false,
                    )
                }
                if (shouldClearCollector) {
                    collector = null
                }
            }
        }
    }

    fun cancelCreate() {
        pendingCreate = null
        _uiState.update { it.copy(createdDraftId = null) }
    }

    fun consumeCreatedDraft(id: Long) {
        _uiState.update {
            if (it.createdDraftId == id) it.copy(createdDraftId = null) else it
        }
    }

    fun deleteFeature(clientId: String) {
        updateDraft(immediateLocalSave = true) { it.deleteFeature(clientId) }
    }

    fun start(snapshot: LocationSelectionSnapshot?) {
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
        // Selections that arrive during a save or a collector swap are dropped, not buffered, so
        // they cannot be applied to a collector that is about to be replaced.
        if (_uiState.value.saving || collectorReplacementInProgress) return
        val active = collector ?: return
        val change = active.onSelection(snapshot)
        _uiState.update { it.copy(draft = change.draft) }
        when {
            // A closed boundary is saved at once; plain point appends go through the queued save.
            change.boundaryClosed -> {
                // A closed boundary is flushed at once; plain point appends use the queued save.
                flushLocalSaveAsync(change.draft)
            }
            change.pointAppended -> queueLocalSave(change.draft)
            else -> Unit
        }
    }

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
     * The Boolean is what updateDraft returns for this edit.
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

    fun beginEditing(): Boolean =
        updateDraft { it.beginEditing() }

    fun selectPoint(index: Int): Boolean =
        updateDraft { it.selectPoint(index) }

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

    private fun completeNow() {
        // With no repository this returns at once through missingApi.
        val repo = repository ?: return missingApi()
        // Without an active collector there is nothing to complete, and no message is shown.
        val active = collector ?: return
        if (_uiState.value.saving || collectorReplacementInProgress) {
            _uiState.update { it.copy(message = "当前线路操作尚未结束") }
            return
        }
        _uiState.update { it.copy(saving = true, message = "正在完成线路") }
        viewModelScope.launch {
            var saveError = ""
            var saved: RoadPlanDetail? = null
            try {
                // The completion snapshot is taken and shown before saving, so a later failure can
                // hold this exact draft.
                val save = active.completeForSave()
                _uiState.update { it.copy(draft = save.draft, message = "正在保存线路...") }
                // The local save must succeed before the repository call; a failed local save
                // never reaches repo.complete.
                saveError = flushLocalSave(save.draft, importantLocalSave = true)
                if (saveError.isBlank()) {
                    saved = repo.complete(save)
                    // Identity check: the collector is cleared only if no create replaced it while
                    // the save was suspended.
                    if (collector === active) {
                        collector = null
                    }
                    _uiState.update { it.copy(completeDialog = saved, message = "路线采集已完成") }
                } else {
                    // On a local save failure the collector keeps the draft in a held state so the
                    // save can be retried.
                    val held = active.holdCompletionAfterSaveFailure()
                    _uiState.update {
                        it.copy(draft = held, message = "本机保存失败（$saveError），已保留草稿，请重试保存")
                    }
                }
            } catch (t: Throwable) {
                // A blank saveError means the exception came from completeForSave or
                // repo.complete, not from the local save, so no hold is applied.
                if (saveError.isBlank()) {
                    _uiState.update { it.copy(message = t.message ?: "完成线路失败") }
                } else {
                    val held = active.holdCompletionAfterSaveFailure()
                    _uiState.update {
                        it.copy(draft = held, message = "本机保存失败（$saveError），已保留草稿，请重试保存")
                    }
                }
            } finally {
                // saving is always reset, so a failed completion does not block later operations.
                _uiState.update { it.copy(saving = false) }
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
                // The collector is cleared only after the server accepts the delete; a failed
                // delete keeps local collection intact.
                collector = null
            } catch (t: Throwable) {
                _uiState.update { it.copy(message = t.message ?: "删除线路失败") }
            } finally {
                _uiState.update { it.copy(saving = false) }
            }
        }
    }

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
                repo.update(
                    detail = detail,
                    request = RoadPlanUpdateRequest(
                        name = name,
                        fieldId = fieldId,
                        startLocationName = startLabel.ifBlank { name },
                    ),
                )
                // A successful update drops the local collector and all draft UI state, so the
                // edited plan is no longer collected here.
                collector = null
                _uiState.update {
                    it.copy(
                        draft = null,
                        completeDialog = null,
                        createdDraftId = null,
                        message = "线路已更新",
                    )
                }
            } catch (t: Throwable) {
                _uiState.update { it.copy(message = t.message ?: "更新线路失败") }
            } finally {
                _uiState.update { it.copy(saving = false) }
            }
        }
    }

}
