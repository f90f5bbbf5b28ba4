package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.RoadCollectionIntent
import cn.elrozo.coach.data.road.RoadPlanCollector
import cn.elrozo.coach.data.road.RoadPlanDetail
import cn.elrozo.coach.data.road.RoadPlanDraft
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RoadPlanViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(RoadPlanUiState())
    private var collector: RoadPlanCollector? = null
    private var collectorReplacementInProgress = false

    private companion object

    fun useServerConflict() {
        if (_uiState.value.saving || collectorReplacementInProgress) return
        val server = _uiState.value.conflictServer ?: return
        val current = collector?.draft ?: return
        val replacement = RoadPlanCollector(server.toDraft())
        val replacementDraft = replacement.draft
        // The flag is set before launching so that taps arriving while the backup runs return
        // early instead of editing a collector that is about to be replaced.
        collectorReplacementInProgress = true
        _uiState.update { it.copy(loading = true, message = "正在切换到服务端版本") }
        viewModelScope.launch {
            try {
                // A completed server plan cannot accept the local draft, so the local copy is only
                // backed up and deleted; otherwise it is backed up and the server version is saved
                // locally.
                runCatching { if (server.status == "completed") backupAndDeleteLocal(current) else backupAndSaveLocal(current, replacementDraft) }
                    .onSuccess {
                        // The collector is swapped only after the local write succeeds; on failure
                        // the old collector and the conflict stay in place so the user can retry.
                        collector = replacement
                        _uiState.update { state -> state.copy(loading = false, draft = replacementDraft, conflictServer = null, message = "已使用服务端版本，本地冲突稿已备份") }
                    }
                    .onFailure { exception ->
                        _uiState.update { state -> state.copy(loading = false, message = localSaveMessage(exception)) }
                    }
            } finally {
                collectorReplacementInProgress = false
                // Collection loads that were held back during the swap are started here, whether
                // the switch succeeded or failed.
                startPendingCollectionLoad()
            }
        }
    }

    fun overwriteServerConflict() {
        if (_uiState.value.saving || collectorReplacementInProgress) return
        val server = _uiState.value.conflictServer ?: return
        val current = collector?.draft ?: return
        // Only a server plan still in "draft" can be overwritten; a completed one leaves the user
        // with the server version.
        if (server.status != "draft") {
            _uiState.update { it.copy(message = "服务端线路已完成，不能覆盖，请使用服务端版本") }
            return
        }
        // Rebase the local draft onto the server's version so it can be completed over it.
        val replacement = RoadPlanCollector(
            current.copy(
                baseVersion = server.version,
                status = server.status,
                pendingIntent = if (current.currentFeatureId == null) RoadCollectionIntent.NO_SELECTION else RoadCollectionIntent.PAUSED,
                message = "准备覆盖服务端版本",
                conflicted = false,
            ),
        )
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
                        _uiState.update { state -> state.copy(loading = false, message = localSaveMessage(exception)) }
                    }
            } finally {
                collectorReplacementInProgress = false
            }
            // Completion runs only after the flag is cleared in finally, because complete() would
            // otherwise be rejected by the same guard that blocks other edits during the swap.
            if (shouldComplete) complete() else startPendingCollectionLoad()
        }
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = "") }
    }
    private fun updateDraft(immediateLocalSave: Boolean = false, action: (RoadPlanCollector) -> RoadPlanDraft): Boolean {
        if (_uiState.value.saving || collectorReplacementInProgress) return false
        val activeCollector = collector ?: return false
        val result = runCatching { action(activeCollector) }
        val exception = result.exceptionOrNull()
        if (exception == null) {
            val updated = result.getOrThrow()
            // An immediate save is flushed at once; other edits are queued.
            if (immediateLocalSave) flushLocalSaveAsync(updated) else queueLocalSave(updated)
            _uiState.update { it.copy(draft = updated) }
            return true
        }
        // On failure the collector's own draft is saved and shown again, so the screen matches
        // what the collector holds after a partial change.
        queueLocalSave(activeCollector.draft)
        _uiState.update { state ->
            state.copy(
                draft = activeCollector.draft,
                message = exception.message ?: "线路状态更新失败",
            )
        }
        return false
    }

}
