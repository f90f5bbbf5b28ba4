package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import cn.elrozo.coach.data.road.RoadCollectionIntent
import cn.elrozo.coach.data.road.RoadPlanCollector
import cn.elrozo.coach.data.road.RoadPlanCreateRequest
import cn.elrozo.coach.data.road.RoadPlanDraft
import cn.elrozo.coach.data.road.RoadPlanRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class RoadPlanViewModel(
    private val repository: RoadPlanRepository? = null,
) : ViewModel() {
    private val _uiState = MutableStateFlow(RoadPlanUiState())
    private val pendingLocalDrafts = mutableMapOf<Long, RoadPlanDraft>()
    private var collector: RoadPlanCollector? = null
    private var collectorReplacementInProgress = false
    private var detailLoadGeneration = 0L
    private var pendingCreate: RoadPlanCreateRequest? = null

    private fun isCurrentLoad(request: RoadDetailLoadRequest): Boolean =
        request.generation == detailLoadGeneration

    private suspend fun reconcileCompletingDraft(
        request: RoadDetailLoadRequest,
        stable: RoadPlanCollector,
    ) {
        // A newer detail load bumps detailLoadGeneration; a stale request must not touch collector
        // or UI state, and the check is repeated after every suspension point.
        if (!isCurrentLoad(request)) return
        // 整个核对过程都以进入时的本地提交快照为准。
        val submitted = stable.draft
        collector = stable
        _uiState.update { state ->
        state.copy(
            saving = true,
            detail = null,
            draft = submitted,
            remoteDetail = null,
            message = "正在核对上次完成结果",
        )
        }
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
        // A failed detail call leaves the draft locked with saving cleared, so a later load can
        // retry the check.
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
        if (!remote.confirmsCompletedDraft(submitted)) {
            if (remote.status == "draft") {
                // A server draft can be resumed only when a rebased version is available;
                // otherwise this falls through to the conflict path below.
                rebaseVersionIfServerPrefix(submitted, remote.toDraft())?.let { recovered ->
                    val recoveredCollector = RoadPlanCollector(recovered)
                    val saveFailure = runCatching {
                        flushLocalSave(recoveredCollector.draft)
                    }.exceptionOrNull()
                    // The recovered collector is adopted only after its local save succeeds. If
                    // the save fails, the submitted snapshot stays queued in pendingLocalDrafts
                    // and the draft remains locked.
                    if (saveFailure == null) {
                        collector = recoveredCollector
                        if (isCurrentLoad(request)) _uiState.update { state ->
                            state.copy(
                                saving = false,
                                detail = remote,
                                draft = recoveredCollector.draft,
                                remoteDetail = null,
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
            // On a conflict, the submitted snapshot is backed up and the conflicted draft saved,
            // so both versions survive until the user picks one. A save failure replaces the
            // selection prompt in the message.
            val conflicted = stable.markConflict(message)
            val saveFailure = runCatching {
                backupAndSaveLocal(submitted, conflicted)
            }.exceptionOrNull()
            if (isCurrentLoad(request)) _uiState.update { state ->
                state.copy(
                    saving = false,
                    detail = remote,
                    draft = conflicted,
                    remoteDetail = remote,
                    message = saveFailure?.localSaveMessage() ?: conflicted.selectionState,
                )
            }
            return
        }
        // Server state matches the submitted snapshot, so the remote write result is applied
        // against the snapshot's local revision rather than any later local edit.
        val completed = stable.applyRemote(remote.toWriteResult(), submitted.localRevision)
        // 服务端事实与本地快照已一致，清理缓存失败只在提示中说明。
        val cleanupFailure = runCatching { deleteLocalDraft(completed.id) }.exceptionOrNull()
        if (isCurrentLoad(request)) {
            _uiState.update { state ->
            state.copy(
                saving = false,
                detail = remote,
                draft = completed,
                remoteDetail = null,
                message = cleanupFailure?.let {
                    "已确认线路完成，但本地缓存清理失败：${it.message.orEmpty()}"
                } ?: "已确认线路完成",
            )
            }
            loadList(completed.subject)
        }
    }

    fun create(name: String, subject: Int, fieldId: Long, startLabel: String) {
        if (repository == null) return missingApi()
        // Creating is refused while the collector is being replaced or a save is running, so two
        // operations never race on the collector.
        if (collectorReplacementInProgress || _uiState.value.saving) return _uiState.update {
            it.copy(message = "当前线路操作尚未结束，暂不能新建草稿")
        }
        // A draft whose completion is unconfirmed must be settled before another one can be
        // created.
        if (collector?.draft?.intent == RoadCollectionIntent.COMPLETING) return _uiState.update {
            it.copy(message = "当前线路完成结果尚未确认，暂不能新建草稿")
        }
        val normalizedName = name.trim()
        val normalizedStart = startLabel.trim()
        // The previous request, and its UUID, is reused only when every normalized field matches,
        // so retrying the same create sends the same identifier. Any changed field generates a new
        // one.
        val request = pendingCreate?.takeIf {
            it.name == normalizedName && it.subject == subject &&
                it.fieldId == fieldId && it.startLabel == normalizedStart
        } ?: RoadPlanCreateRequest(UUID.randomUUID().toString(), subject, fieldId, normalizedName, normalizedStart)
            .also { pendingCreate = it }
        enqueueCollectionInput(RoadCollectionInput.CreateDraft(collector?.draft?.id, request))
    }

    private companion object
}
