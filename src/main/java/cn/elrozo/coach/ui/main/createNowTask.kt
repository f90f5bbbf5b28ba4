package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadPlanCollector
import cn.elrozo.coach.data.road.RoadPlanCreateRequest
import cn.elrozo.coach.data.road.RoadPlanDraft
import cn.elrozo.coach.data.road.RoadPlanRepository
import kotlinx.coroutines.flow.update

internal suspend fun RoadPlanViewModel.createNowTask(
    previousNeedsSave: Boolean,
    previous: RoadPlanCollector?,
    repo: RoadPlanRepository,
    request: RoadPlanCreateRequest,
) {
    try {
        // The previous collector must be persisted first; give up if that fails.
        if (previousNeedsSave && !persistBeforeCollectorReplacement(previous!!)) return
        // A failed create keeps the previous collector; the UI falls back to its draft, or null if
        // there was none.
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
            // The draft is written locally as soon as the server assigns its id and version.
            flushLocalSaveAsync(collector!!.draft)
            pendingCreate = null
            _uiState.update {
                it.copy(
                    isLoading = false,
                    localDraft = collector!!.draft,
                    message = "草稿已创建",
                    routeSelectionId = created.id,
                )
            }
        }.onFailure { error ->
            _uiState.update {
                it.copy(
                    isLoading = false,
                    localDraft = previous?.draft,
                    message = error.message
                        ?: "草稿创建失败，可重试",
                )
            }
        }
    } finally {
        // Runs on every exit, including the early return, so a failed save never leaves
        // replacement blocked or deferred loads stuck.
        collectorReplacementInProgress = false
        startPendingCollectionLoad()
    }
}
